/* The assistant page: every request goes to AssistantMessageHandler through window.assistantQuery. */
'use strict';
var $ = function (id) { return document.getElementById(id); };
var S = { providers: [], selection: {}, conv: 'c' + Date.now(), sessionId: '', messages: [], reqId: null,
    turn: null, images: [], attached: [], files: null, base: '', mentions: {}, pick: [], sel: 0 };

/** Sends one request (type first, as the handler reads it) and resolves with the decoded reply. */
function q(type, fields) {
    var o = { type: type };
    for (var k in fields) o[k] = fields[k];
    return new Promise(function (ok) {
        window.assistantQuery({ request: JSON.stringify(o), persistent: false,
            onSuccess: function (r) {
                try { r = JSON.parse(r); } catch (e) { return ok({ error: e.message }); }
                if (r.json_b64) r = JSON.parse(new TextDecoder().decode(
                    Uint8Array.from(atob(r.json_b64), function (c) { return c.charCodeAt(0); })));
                ok(r);
            },
            onFailure: function (code, msg) { ok({ error: msg || 'error ' + code }); } });
    });
}

/** The handler's string scanner decodes only \n \r \t \" \\: other control characters are dropped. */
function clean(s) { return s.replace(/[\u0000-\u0008\u000b\u000c\u000e-\u001f]/g, ''); }

function el(tag, cls, text, parent) {
    var e = document.createElement(tag);
    if (cls) e.className = cls;
    if (text != null) e.textContent = text;
    if (parent) parent.appendChild(e);
    return e;
}

function button(parent, label, fn) { var b = el('button', '', label, parent); b.onclick = fn; return b; }

function scroll() { $('log').scrollTop = $('log').scrollHeight; }

// ---- Reply text with its code blocks (Insert, Run) ----

function renderText(d, text) {
    d.textContent = '';
    var re = /```[^\n]*\n([\s\S]*?)```/g, last = 0, m;
    while ((m = re.exec(text))) {
        d.appendChild(document.createTextNode(text.slice(last, m.index)));
        codeBlock(d, m[1]);
        last = re.lastIndex;
    }
    d.appendChild(document.createTextNode(text.slice(last)));
}

function codeBlock(d, code) {
    var box = el('div', '', null, d), out = el('pre', 'ev');
    el('pre', '', code, box);
    button(box, 'Insert', function () {
        q('insert_code', { code: clean(code) }).then(function (r) {
            out.textContent = r.error || 'inserted';
            box.appendChild(out);
        });
    });
    button(box, 'Run', function () {
        out.textContent = 'running…';
        box.appendChild(out);
        q('run_code', { code: clean(code) }).then(function (r) { out.textContent = r.error || r.output; });
    });
}

function addMsg(role, text) {
    var d = el('div', 'msg ' + role, null, $('log'));
    if (role == 'assistant') renderText(d, text); else d.textContent = text;
    scroll();
    return d;
}

// ---- Conversation ----

function send() {
    if (S.reqId !== null) {
        $('status').textContent = 'cancelling…';
        q('cancel', { request_id: S.reqId });
        return;
    }
    var text = $('prompt').value, prompt = text;
    var refs = Object.keys(S.mentions).filter(function (r) { return text.indexOf('@' + r) >= 0; });
    if (S.attached.length) prompt = '<attached_files>\n' + S.attached.map(function (a) {
        return a.name + ' = ' + a.path; }).join('\n') + '\n</attached_files>\n\n' + prompt;
    if (refs.length) prompt = '<referenced_files>\n' + refs.map(function (r) {
        return '@' + r + ' = ' + S.mentions[r]; }).join('\n') + '\n</referenced_files>\n\n' + prompt;
    var f = { provider: $('agent').value, model: $('model').value, effort: $('effort').value };
    if (S.images.length) f.images = S.images.map(function (i) { return i.data; });
    if (S.messages.length) f.history = JSON.stringify(S.messages);
    f.prompt = clean(prompt);
    $('send').disabled = true;
    q('ask', f).then(function (r) {
        $('send').disabled = false;
        if (r.error) { el('div', 'msg error', r.error, $('log')); scroll(); return; }
        addMsg('user', text);
        S.messages.push({ role: 'user', text: text });
        $('prompt').value = '';
        S.images = []; S.attached = []; S.mentions = {}; S.files = null;
        chips();
        var box = addMsg('assistant', '');
        S.turn = { evs: el('div', '', null, box), body: el('div', '', null, box), text: '', last: null };
        if (r.skills) el('div', 'ev', 'skills: ' + r.skills.join(', '), S.turn.evs);
        S.reqId = r.request_id;
        $('send').textContent = 'Stop';
        poll();
    });
}

function poll() { q('poll', { request_id: S.reqId }).then(onPoll); }

function onPoll(r) {
    var t = S.turn;
    if (!r.done && !r.error) {
        (r.events || []).forEach(function (ev) { showEvent(t, ev); });
        $('status').textContent = 'working…' + (r.live_tokens ? ' ~' + r.live_tokens + ' tokens' : '');
        scroll();
        setTimeout(poll, 300);
        return;
    }
    if (r.error) {
        el('div', 'error', r.error, t.evs);
    } else {
        t.text = r.final_result || t.text;
        renderText(t.body, t.text);
        el('div', 'ev', 'cost ' + r.cost + ' · tokens ' + r.tokens_in + ' in / ' + r.tokens_out + ' out', t.evs.parentNode);
        S.sessionId = r.session_id || S.sessionId;
    }
    t.evs.querySelectorAll('.question button').forEach(function (b) { b.disabled = true; });
    S.messages.push({ role: 'assistant', text: t.text + (r.error ? '\n[' + r.error + ']' : '') });
    S.reqId = null;
    $('send').textContent = 'Send';
    $('status').textContent = '';
    scroll();
    save();
}

function showEvent(t, ev) {
    if (ev.type == 'text') {
        t.text += ev.message;
        renderText(t.body, t.text);
        return;
    }
    if (ev.options || ev.type == 'question' || ev.type == 'permission') return showQuestion(t, ev);
    if (ev.type == 'thinking' && t.last && t.last.className == 'ev thinking') {
        t.last.textContent += ev.message;
        return;
    }
    var label = { tool_use: '▶ ', tool_result: '◀ ', status: '· ', thinking: '' }[ev.type];
    t.last = el('div', 'ev ' + ev.type, label != null ? label + ev.message : JSON.stringify(ev), t.evs);
}

/** A question the agent asks during the turn: each option answers it. */
function showQuestion(t, ev) {
    var box = el('div', 'question', ev.question || ev.title || ev.message || 'The agent asks:', t.evs);
    var opts = ev.options || [];
    t.last = box;
    function answer(key, label) {
        var qid = ev.question_id || ev.id || key;
        box.querySelectorAll('button').forEach(function (b) { b.disabled = true; });
        el('div', 'ev', '→ ' + label, box);
        q('answer', { request_id: S.reqId, question_id: String(qid), value: String(key) });
    }
    opts.forEach(function (o) {
        var key = typeof o == 'string' ? o : o.id || o.optionId || o.key || o.value;
        var label = typeof o == 'string' ? o : o.label || o.name || key;
        el('br', '', null, box);
        button(box, label, function () { answer(key, label); });
    });
    if (!opts.length) {
        var inp = el('input', '', null, box);
        button(box, 'Answer', function () { answer(inp.value, inp.value); });
    }
}

function save() {
    var first = S.messages[0].text.split('\n')[0].slice(0, 60);
    // The handler scans its index entry by entry up to a '}': a title holds no brace.
    q('save_conversation', { conversation_id: S.conv, session_id: S.sessionId, provider: $('agent').value,
        title: clean(first).replace(/[{}]/g, '') || 'Untitled', messages: JSON.stringify(S.messages) });
}

function newConversation() {
    if (S.reqId !== null) return;
    q('clear').then(function () {
        S.conv = 'c' + Date.now(); S.sessionId = ''; S.messages = [];
        $('log').textContent = '';
    });
}

// ---- Attachments and @ mentions ----

function chips() {
    var c = $('chips');
    c.textContent = '';
    S.images.concat(S.attached).forEach(function (a) {
        var s = el('span', 'chip', a.name + ' ×', c);
        s.title = a.path || 'image';
        s.onclick = function () {
            S.images = S.images.filter(function (x) { return x != a; });
            S.attached = S.attached.filter(function (x) { return x != a; });
            chips();
        };
    });
    Object.keys(S.mentions).forEach(function (r) {
        el('span', 'chip', '@' + r, c).title = S.mentions[r];
    });
}

function attach(files) {
    Array.prototype.forEach.call(files, function (file) {
        var rd = new FileReader();
        rd.onload = function () {
            var data = rd.result.slice(rd.result.indexOf(',') + 1);
            if (/^image\//.test(file.type)) {
                S.images.push({ name: file.name, data: data });
                chips();
            } else {
                q('stage_file', { name: file.name, data_b64: data }).then(function (r) {
                    if (r.error) $('status').textContent = r.error;
                    else { S.attached.push({ name: file.name, path: r.path }); chips(); }
                });
            }
        };
        rd.readAsDataURL(file);
    });
    $('attach').value = '';
}

function mentionFrag() {
    var ta = $('prompt'), m = /(^|\s)@([^\s@]*)$/.exec(ta.value.slice(0, ta.selectionStart));
    return m ? m[2] : null;
}

function onType() {
    var frag = mentionFrag(), box = $('mentions');
    if (frag === null) { box.textContent = ''; S.pick = []; return; }
    if (!S.files) {
        S.files = [];
        q('list_files').then(function (r) { S.files = r.files || []; S.base = r.base || ''; onType(); });
        return;
    }
    S.pick = S.files.filter(function (f) { return f.toLowerCase().indexOf(frag.toLowerCase()) >= 0; }).slice(0, 8);
    S.sel = Math.min(S.sel, Math.max(S.pick.length - 1, 0));
    box.textContent = '';
    S.pick.forEach(function (f, i) {
        var d = el('div', i == S.sel ? 'sel' : '', f, box);
        d.onmousedown = function (e) { e.preventDefault(); mention(f); };
    });
}

function mention(rel) {
    var ta = $('prompt'), pos = ta.selectionStart, frag = mentionFrag();
    var before = ta.value.slice(0, pos - frag.length) + rel + ' ';
    ta.value = before + ta.value.slice(pos);
    ta.selectionStart = ta.selectionEnd = before.length;
    S.mentions[rel] = S.base + '/' + rel;
    onType();
    chips();
    q('read_file', { path: rel }).then(function (r) {
        $('status').textContent = r.error ? '@' + rel + ': ' + r.error
            : '@' + rel + ': ' + r.content.length + ' characters read';
    });
}

function onKey(e) {
    if (S.pick.length && /^(ArrowUp|ArrowDown|Enter|Tab)$/.test(e.key)) {
        e.preventDefault();
        if (e.key == 'ArrowUp') S.sel = Math.max(S.sel - 1, 0);
        else if (e.key == 'ArrowDown') S.sel = Math.min(S.sel + 1, S.pick.length - 1);
        else return mention(S.pick[S.sel]);
        return onType();
    }
    if (e.key == 'Enter' && !e.shiftKey) { e.preventDefault(); send(); }
}

// ---- Agents ----

function loadProviders() {
    return q('get_providers').then(function (r) {
        S.providers = r.providers || [];
        S.selection = r.selection || {};
        S.selection.models = S.selection.models || {};
        S.selection.efforts = S.selection.efforts || {};
        var sel = $('agent'), keep = sel.value;
        sel.textContent = '';
        S.providers.forEach(function (p) {
            var o = el('option', '', p.name + (p.found ? '' : ' (not found)'), sel);
            o.value = p.id;
        });
        sel.value = keep || S.selection.provider || r.current;
        if (!sel.value && S.providers.length) sel.value = S.providers[0].id;
        showSelection();
        renderAgents();
    });
}

function showSelection() {
    var id = $('agent').value, effort = S.selection.efforts[id] || '';
    $('model').value = S.selection.models[id] || '';
    if (![].some.call($('effort').options, function (o) { return o.value == effort; })) el('option', '', effort, $('effort'));
    $('effort').value = effort;
}

function setSelection() {
    var id = $('agent').value;
    S.selection.models[id] = $('model').value;
    S.selection.efforts[id] = $('effort').value;
    q('set_selection', { provider: id, model: $('model').value, effort: $('effort').value });
}

function renderAgents() {
    var list = $('agentList');
    list.textContent = '';
    S.providers.forEach(function (p) {
        var d = el('div', 'agent', null, list);
        el('b', '', p.name, d);
        el('span', '', ' ' + p.id + ' · ' + (p.found ? 'found' : 'not found') + (p.customized ? ' · customized' : '')
            + (p.custom ? ' · added by you' : ''), d);
        el('div', 'path', p.path, d);
        var row = el('div', 'row', null, d), out = el('div', '', null, d);
        var path = el('input', '', null, row);
        path.value = p.custom_path;
        path.placeholder = 'program path (empty: found automatically)';
        path.style.flex = 1;
        button(row, 'Set path', function () {
            q('set_provider_path', { provider: p.id, path: path.value }).then(function (r) {
                if (r.error) out.textContent = r.error; else loadProviders();
            });
        });
        row = el('div', 'row', null, d);
        button(row, 'Use', function () {
            $('agent').value = p.id;
            showSelection();
            setSelection();
            view('chat');
        });
        button(row, 'Probe', function () { probe(p, out); });
        button(row, 'Config', function () {
            q('get_provider_config', { provider: p.id }).then(function (r) { showConfig(p, r); });
        });
        if (p.custom) button(row, 'Remove', function () {
            q('remove_agent', { provider: p.id }).then(function (r) {
                if (r.error) out.textContent = r.error; else { $('agentDetail').textContent = ''; loadProviders(); }
            });
        });
        d.appendChild(out);
    });
}

function probe(p, out) {
    out.textContent = 'probing…';
    q('probe_provider', { provider: p.id }).then(function (r) {
        out.textContent = '';
        el('pre', '', JSON.stringify(r, null, 1), out);
        var msg = el('span', '', null);
        (r.authMethods || r.auth_methods || r.methods || []).forEach(function (m) {
            if (typeof m == 'string') m = { id: m };
            button(out, 'Sign in: ' + (m.name || m.id), function () {
                msg.textContent = ' signing in…';
                q('agent_sign_in', { provider: p.id, method: m.id || m.methodId }).then(function (x) {
                    msg.textContent = ' ' + (x.error || 'signed in');
                });
            }).title = m.description || '';
        });
        out.appendChild(msg);
    });
}

function showConfig(p, r) {
    var d = $('agentDetail');
    d.textContent = '';
    el('h3', '', 'Configuration of ' + p.name, d);
    if (r.error) el('div', 'error', r.error, d);
    if (r.changed) el('div', 'ev', 'changed: ' + r.changed.join(', '), d);
    ['defaults', 'command', 'env'].forEach(function (k) { if (r[k]) el('div', 'path', k + ': ' + JSON.stringify(r[k]), d); });
    el('div', '', 'Overrides (JSON object, {} for the defaults):', d);
    var ov = el('textarea', '', JSON.stringify(r.overrides || {}, null, 1), d);
    ov.rows = 4;
    button(d, 'Save overrides', function () {
        var o;
        try { o = JSON.parse(ov.value); } catch (e) { return showConfig(p, { error: e.message, overrides: {} }); }
        q('set_provider_overrides', { provider: p.id, overrides: o }).then(function (x) {
            showConfig(p, x);
            loadProviders();
        });
    });
    el('div', '', 'Fix (JSON patch proposed by an agent):', d);
    var fix = el('textarea', '', null, d);
    fix.rows = 3;
    button(d, 'Apply fix', function () {
        q('apply_provider_fix', { provider: p.id, fix: fix.value }).then(function (x) {
            showConfig(p, x);
            loadProviders();
        });
    });
}

function addAgent() {
    var env = {};
    $('addEnv').value.split('\n').forEach(function (l) {
        var i = l.indexOf('=');
        if (i > 0) env[l.slice(0, i).trim()] = l.slice(i + 1);
    });
    q('add_agent', { name: $('addName').value, program: $('addProgram').value,
        args: $('addArgs').value.split(/\s+/).filter(Boolean), env: env }).then(function (r) {
        $('addMsg').textContent = r.error || 'added as ' + r.id;
        if (!r.error) {
            ['addName', 'addProgram', 'addArgs', 'addEnv'].forEach(function (k) { $(k).value = ''; });
            loadProviders();
        }
    });
}

// ---- Conversations, settings, views ----

function loadConversations() {
    q('list_conversations').then(function (r) {
        var list = $('convList');
        list.textContent = '';
        if (!(r.conversations || []).length) el('div', 'ev', r.error || 'No saved conversation', list);
        (r.conversations || []).forEach(function (c) {
            var d = el('div', 'agent', null, list);
            el('b', '', c.title, d);
            el('div', 'path', c.date + ' · ' + c.provider, d);
            button(d, 'Open', function () { openConversation(c); });
            button(d, 'Delete', function () {
                q('delete_conversation', { conversation_id: c.id }).then(loadConversations);
            });
        });
    });
}

function openConversation(c) {
    if (S.reqId !== null) return;
    q('load_conversation', { conversation_id: c.id }).then(function (r) {
        S.conv = c.id; S.sessionId = c.session; S.messages = r.messages || [];
        $('log').textContent = '';
        S.messages.forEach(function (m) { addMsg(m.role, m.text); });
        if (S.providers.some(function (p) { return p.id == c.provider; })) {
            $('agent').value = c.provider;
            showSelection();
        }
        q('resume', { session_id: c.session, provider: c.provider });
        view('chat');
    });
}

function loadSettings() {
    q('get_settings').then(function (r) {
        $('session_logs').checked = r.settings.session_logs;
        $('open_with_scinotes').checked = r.settings.open_with_scinotes;
        $('logsDir').textContent = r.logs_dir ? 'Logs: ' + r.logs_dir : '';
    });
}

function view(name) {
    document.querySelectorAll('section').forEach(function (s) { s.hidden = s.id != name; });
    document.querySelectorAll('nav [data-view]').forEach(function (b) { b.className = b.dataset.view == name ? 'on' : ''; });
    if (name == 'agents') loadProviders();
    if (name == 'history') loadConversations();
    if (name == 'settings') loadSettings();
}

/** Called by AssistantPanel.sendEvent: the active editor's snapshot. */
function fromScilab(obj) {
    $('context').textContent = Object.keys(obj).filter(function (k) {
        return obj[k] !== null && typeof obj[k] != 'object' && obj[k] !== '';
    }).map(function (k) {
        var v = String(obj[k]);
        return k + ': ' + (v.length > 60 ? v.slice(0, 60) + '…' : v);
    }).join(' · ');
    $('context').title = JSON.stringify(obj, null, 1);
}

document.querySelectorAll('nav [data-view]').forEach(function (b) { b.onclick = function () { view(b.dataset.view); }; });
$('help').onclick = function () { q('open_help'); };
$('send').onclick = send;
$('new').onclick = newConversation;
$('prompt').onkeydown = onKey;
$('prompt').oninput = onType;
$('attach').onchange = function () { attach(this.files); };
$('agent').onchange = function () { showSelection(); setSelection(); };
$('model').onchange = setSelection;
$('effort').onchange = setSelection;
$('addAgent').onclick = addAgent;
['session_logs', 'open_with_scinotes'].forEach(function (k) {
    $(k).onchange = function () { q('set_setting', { key: k, value: String($(k).checked) }); };
});
loadProviders();
q('ready');
