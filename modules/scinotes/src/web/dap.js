/* The page's debugger client: breakpoints (glyph-margin decorations that follow edits, reported as dapBreakpoints:),
   a DAP session over a WebSocket to config.url (initialize, initialized, setBreakpoints, configurationDone, then one
   launch per run), the stopped line, and dapState:, dapStopped: and dapExecutionEnded: for Java. */
(function (page) {
    let ws = null, seq = 0, pending = {}, sent = {}, live = false, ready = false, run = null, stop = null, note = '';
    const msg = (key) => (dap.config && dap.config.messages && dap.config.messages[key]) || '';
    const dap = window.SciNotesDap = {
        /** {"url", "sessionId", "messages"} from Java. */
        config: null,
        /** The whole breakpoint store of all windows, as Java last sent it. */
        stored: null,
        /** The armed run-to-cursor target {doc, line, continueSession}. */
        runTarget: null,
        /** Sends a DAP command (pause, next, stepIn, stepOut, disconnect, continue) where it applies. */
        command: function (command) {
            if (ready && (stop || (run && (command === 'pause' || command === 'disconnect')))) {
                request(command, {threadId: 1});
            }
        },
        /** A stopped session continues to the target line, a temporary breakpoint; else the next debug run does. */
        runToCursor: function (target) {
            if (target.continueSession && stop) {
                sync();
                request('continue', {threadId: 1});
            }
        },
        /** Launches code: a debug run stops at its first line (unless run to cursor is armed), a plain one never stops. */
        execute: function (code, clearVars, stopAtFirstInstruction) {
            if (!ready || run) {
                return;
            }
            const shown = page.shown(), debug = !!stopAtFirstInstruction;
            const args = {code: code, clearVars: !!clearVars, noDebug: !debug, stopOnEntry: debug && !dap.runTarget};
            if (debug && !/\bexec\s*\(/.test(code) && shown && shown.breakpoints && shown.breakpoints.sourcePath) {
                args.path = shown.breakpoints.sourcePath;
            }
            run = {debug: debug};
            note = msg('running');
            sync();
            request('launch', args, (r) => {
                if (!r.success) {
                    note = r.message || '';
                    ended();
                }
            });
            publish();
        },
        /** Sends the debugger state; missing flags are false. */
        state: function (state) {
            page.send('dapState:' + JSON.stringify(Object.assign({canContinue: false, canPause: false, canStepOver: false,
                canStepIn: false, canStepOut: false, canDisconnect: false, canExecute: false, canDebug: false,
                debugMode: false, stoppedOnError: false, sessionReady: false, state: 'disconnected', message: ''}, state)));
        },
        /** Breakpoints of a document at their current lines. */
        breakpoints: function (doc) {
            const b = doc.breakpoints;
            return b ? b.ids.map((id) => Object.assign({line: doc.model.getDecorationRange(id).startLineNumber}, b.meta[id])) : [];
        },
        editorCreated: function (ed) {
            // Java answers focus:in (sent first) with the file's info bar text; during a run the state follows it.
            ed.onDidFocusEditorText(() => run && publish());
            ed.onMouseDown((e) => {
                const monaco = page.monaco(), doc = page.shown();
                if (doc && e.target.type === monaco.editor.MouseTargetType.GUTTER_GLYPH_MARGIN && e.target.position) {
                    if (e.event.rightButton) {
                        edit(doc, e.target.position.lineNumber, e.event.browserEvent);
                    } else if (e.event.leftButton) {
                        toggle(doc, e.target.position.lineNumber);
                    }
                }
            });
            ed.updateOptions({glyphMargin: !!dap.config});
        }
    };

    // ---- the session ----
    function publish() {
        const s = {sessionReady: ready, debugMode: !!(run && run.debug), canDisconnect: !!run, message: note,
            state: ready ? (stop ? 'stopped' : run ? 'running' : 'idle') : ws ? 'connecting' : 'disconnected'};
        if (ready && stop) {
            Object.assign(s, {canContinue: true, canStepOver: true, canStepIn: true, canStepOut: true,
                stoppedOnError: stop.reason === 'exception'});
        } else if (ready) {
            Object.assign(s, run ? {canPause: run.debug} : {canExecute: true, canDebug: true});
        }
        dap.state(s);
    }
    function request(command, args, then) {
        const id = ++seq;
        pending[id] = {then: then, timer: setTimeout(() => {
            note = msg('noResponse');
            publish();
        }, 10000)};
        ws.send(JSON.stringify({seq: id, type: 'request', command: command, arguments: args || {}}));
    }
    function connect() {
        if (ws) {
            ws.onclose = null;
            ws.close();
        }
        Object.values(pending).forEach((p) => clearTimeout(p.timer));
        pending = {};
        sent = {};
        live = ready = false;
        run = stop = null;
        note = '';
        let opened = false;
        const socket = ws = new WebSocket(dap.config.url);
        socket.onopen = () => {
            opened = true;
            request('initialize', {clientID: 'scinotes', adapterID: 'scilab', linesStartAt1: true, columnsStartAt1: true,
                pathFormat: 'path'});
        };
        socket.onmessage = (e) => receive(JSON.parse(e.data));
        socket.onclose = () => {
            ws = null;
            live = ready = false;
            note = msg(opened ? 'connectionLost' : 'connectionFailed');
            if (run) {
                ended();
            }
            publish();
        };
        publish();
    }
    function receive(m) {
        const b = m.body || {};
        if (m.type === 'response') {
            const p = pending[m.request_seq];
            delete pending[m.request_seq];
            if (p) {
                clearTimeout(p.timer);
                if (p.then) {
                    p.then(m);
                }
            }
        } else if (m.event === 'initialized') {
            live = true;
            sync();
            request('configurationDone', {}, () => {
                ready = true;
                publish();
            });
        } else if (m.event === 'stopped') {
            stop = {path: b.source && b.source.path, line: b.line, reason: b.reason};
            const doc = docAt(stop.path);
            note = doc && doc.dirty ? msg('fileChangedSinceRun') : msg({breakpoint: 'pausedOnBreakpoint', pause: 'paused',
                exception: 'stoppedOnError'}[b.reason] || 'stopped') + (b.text ? ': ' + b.text : '');
            if (dap.runTarget) {
                dap.runTarget = null;
                sync();
            }
            highlight();
            // The reveal first: a tab it selects writes its own info bar text, which the state then replaces.
            if (stop.path) {
                page.send('dapStopped:' + encodeURIComponent(stop.path) + ':' + stop.line);
            }
            publish();
        } else if (m.event === 'continued' && run) {
            stop = null;
            note = msg('running');
            highlight();
            publish();
        } else if (m.event === 'terminated' && run) {
            note = msg('completed');
            ended();
            publish();
        }
    }
    function ended() {
        run = stop = null;
        dap.runTarget = null;
        highlight();
        sync();
        page.send('dapExecutionEnded:');
    }
    const docAt = (path) => path && Object.values(page.docs).find((d) => d.breakpoints && d.breakpoints.sourcePath === path);
    function highlight() {
        const monaco = page.monaco();
        Object.values(page.docs).forEach((d) => {
            const here = stop && stop.path && d === docAt(stop.path);
            d.stopIds = d.model.deltaDecorations(d.stopIds || [], here ? [{range: new monaco.Range(stop.line, 1, stop.line, 1),
                options: {isWholeLine: true, className: 'sn-stopped', linesDecorationsClassName: 'sn-stopped-arrow',
                    hoverMessage: {value: msg(stop.reason === 'breakpoint' ? 'stoppedHereOnBreakpoint' : 'stoppedHere')}}}] : []);
            if (here && d === page.shown()) {
                page.editor().revealLineInCenterIfOutsideViewport(stop.line);
            }
        });
    }
    /** Sends the enabled breakpoints of every source whose list changed: the store, the open documents over it,
        and the run-to-cursor target as a plain breakpoint. */
    function sync() {
        if (!live) {
            return;
        }
        const all = Object.assign({}, dap.stored || {}), t = dap.runTarget;
        Object.values(page.docs).forEach((d) => {
            if (d.breakpoints && d.breakpoints.sourcePath) {
                all[d.breakpoints.sourcePath] = dap.breakpoints(d);
            }
        });
        const target = t && t.doc.breakpoints && t.doc.breakpoints.sourcePath;
        if (target) {
            all[target] = (all[target] || []).filter((p) => p.line !== t.line).concat([{line: t.line, enabled: true}]);
        }
        Object.keys(Object.assign({}, sent, all)).forEach((path) => {
            const list = (all[path] || []).filter((p) => p.enabled !== false).map((p) => ({line: p.line,
                condition: p.condition || undefined, hitCondition: p.hitCondition || undefined}));
            const key = JSON.stringify(list);
            if (sent[path] !== key) {
                sent[path] = key;
                request('setBreakpoints', {source: {path: path}, breakpoints: list}, (r) => verified(path, r));
            }
        });
    }
    /** Marks the breakpoints of the source that the adapter did not verify. */
    function verified(path, r) {
        const doc = docAt(path), bad = ((r.body || {}).breakpoints || []).filter((p) => !p.verified).map((p) => p.line);
        if (doc) {
            draw(doc, dap.breakpoints(doc).map((p) => Object.assign(p, {noCode: bad.indexOf(p.line) >= 0})));
        }
    }

    // ---- breakpoints ----
    function draw(doc, list) {
        const monaco = page.monaco(), b = doc.breakpoints || (doc.breakpoints = {sourcePath: '', ids: [], meta: {}});
        const hover = (p) => [msg(p.enabled !== false ? 'breakpoint' : 'breakpointDisabled'),
            p.condition && msg('breakpointCondition') + ': ' + p.condition,
            p.hitCondition && msg('breakpointHitCount') + ': ' + p.hitCondition, p.noCode && msg('breakpointNoCode')];
        const ids = doc.model.deltaDecorations(b.ids, list.map((p) => ({range: new monaco.Range(p.line, 1, p.line, 1),
            options: {stickiness: monaco.editor.TrackedRangeStickiness.NeverGrowsWhenTypingAtEdges,
                glyphMarginClassName: p.enabled === false ? 'sn-breakpoint-disabled' : p.noCode ? 'sn-breakpoint-nocode'
                    : p.condition || p.hitCondition ? 'sn-breakpoint-conditional' : 'sn-breakpoint',
                glyphMarginHoverMessage: {value: hover(p).filter(Boolean).join('\n\n')}}})));
        b.ids = ids;
        b.meta = {};
        ids.forEach((id, i) => {
            b.meta[id] = {enabled: list[i].enabled !== false, condition: list[i].condition || null, hitCondition: list[i].hitCondition || null};
        });
    }
    function report(doc) {
        if (doc.breakpoints && doc.breakpoints.sourcePath) {
            page.sendDoc(doc, 'dapBreakpoints:' + JSON.stringify({sourcePath: doc.breakpoints.sourcePath, breakpoints: dap.breakpoints(doc)}));
        }
    }
    function changed(doc, list) {
        draw(doc, list);
        report(doc);
        sync();
    }
    function toggle(doc, line) {
        if (!doc.breakpoints || !doc.breakpoints.sourcePath) {
            page.send('infoBar:' + msg('breakpointNoFile'));
            return;
        }
        const list = dap.breakpoints(doc), kept = list.filter((p) => p.line !== line);
        changed(doc, kept.length < list.length ? kept : list.concat([{line: line, enabled: true}]));
    }
    /** A small form at the mouse for the breakpoint of the line: enabled, condition, hit count (every N). */
    function edit(doc, line, event) {
        const p = dap.breakpoints(doc).find((x) => x.line === line);
        const old = document.getElementById('sn-bp-editor');
        if (old) {
            old.remove();
        }
        if (!p) {
            return;
        }
        const every = /^\s*%/.test(p.hitCondition || ''), form = document.createElement('form');
        const esc = (t) => String(t).replace(/&/g, '&amp;').replace(/"/g, '&quot;').replace(/</g, '&lt;');
        form.id = 'sn-bp-editor';
        form.style.left = event.clientX + 'px';
        form.style.top = event.clientY + 'px';
        form.innerHTML = '<label><input type="checkbox" name="enabled"' + (p.enabled ? ' checked' : '') + '> ' + esc(msg('breakpointEnabled'))
            + '</label><label>' + esc(msg('breakpointCondition')) + ' <input name="condition" value="' + esc(p.condition || '') + '"></label>'
            + '<label>' + esc(msg('breakpointHitCount')) + ' <input name="hits" size="4" value="' + esc((p.hitCondition || '').replace(/^\s*%\s*/, ''))
            + '"></label><label><input type="checkbox" name="every"' + (every ? ' checked' : '') + '> ' + esc(msg('breakpointHitEvery'))
            + '</label><button>' + esc(msg('breakpointEditorClose')) + '</button>';
        // A click elsewhere applies the form too.
        const outside = (e) => !form.contains(e.target) && form.requestSubmit();
        form.onsubmit = (e) => {
            e.preventDefault();
            const f = form.elements, hits = f.hits.value.trim();
            window.removeEventListener('mousedown', outside, true);
            form.remove();
            changed(doc, dap.breakpoints(doc).map((x) => (x.line !== line ? x : {line: line, enabled: f.enabled.checked,
                condition: f.condition.value.trim() || null, hitCondition: hits ? (f.every.checked ? '%' : '') + hits : null})));
        };
        form.addEventListener('mousedown', (e) => e.stopPropagation());
        window.addEventListener('mousedown', outside, true);
        document.body.appendChild(form);
        form.elements.condition.focus();
    }
    const each = (fn) => Object.values(page.docs).forEach((doc) => doc.breakpoints && fn(doc));
    page.api('ConfigureDap', (config) => {
        const url = dap.config && dap.config.url;
        dap.config = config;
        page.editors().forEach((ed) => ed.updateOptions({glyphMargin: true}));
        if (ws && url === config.url) {
            publish();
        } else {
            connect();
        }
    });
    page.api('SetStoredBreakpoints', (all) => {
        dap.stored = all;
        sync();
    });
    page.api('SetDocumentBreakpoints', (id, uri, sourcePath, list) => {
        const doc = page.docs[id];
        if (doc) {
            // Right after a save's report Java's store still lags the page: the page keeps its lines (reported anew under a new path).
            const saving = doc.breakpoints && doc.breakpoints.saving, moved = saving && doc.breakpoints.sourcePath !== sourcePath;
            if (!saving) {
                draw(doc, (list || []).filter((p) => p.line >= 1 && p.line <= doc.model.getLineCount()));
            }
            doc.breakpoints.saving = false;
            doc.breakpoints.sourcePath = sourcePath;
            if (moved) {
                report(doc);
            }
            sync();
            highlight();
        }
    });
    page.api('PrepareDocumentBreakpointsForSave', (id) => {
        const doc = page.docs[id];
        if (doc && doc.breakpoints && doc.breakpoints.sourcePath) {
            doc.breakpoints.saving = true;
            report(doc);
        }
    });
    page.api('RemoveDocumentBreakpoints', (id) => {
        const doc = page.docs[id];
        if (doc && doc.breakpoints) {
            doc.model.deltaDecorations(doc.breakpoints.ids, []);
            delete doc.breakpoints;
            sync();
        }
    });
    page.api('SetAllBreakpointsEnabled', (enabled) => {
        each((doc) => draw(doc, dap.breakpoints(doc).map((p) => Object.assign(p, {enabled: enabled}))));
        sync();
    });
    page.api('RemoveAllBreakpoints', () => {
        each((doc) => draw(doc, []));
        sync();
    });
    page.api('ToggleBreakpointAtCaret', () => {
        const doc = page.shown(), ed = page.editor();
        if (doc && ed.getPosition()) {
            toggle(doc, ed.getPosition().lineNumber);
        }
    });
    page.api('DebugCommand', (command) => dap.command(command));
    page.api('RunToCursor', (continueSession) => {
        const doc = page.shown(), ed = page.editor();
        if (doc && ed.getPosition()) {
            dap.runTarget = {doc: doc, line: ed.getPosition().lineNumber, continueSession: continueSession};
            dap.runToCursor(dap.runTarget);
        }
    });
    page.api('ExecuteFile', (code, clearVars, stopAtFirstInstruction) => dap.execute(code, clearVars, stopAtFirstInstruction));
})(window.SciNotesPage);
