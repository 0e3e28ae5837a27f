/* The editor page: one Monaco model per editor pane (id = pane id), shown in one editor, or in two for a split
   view. Java calls the window.SciNotesMonaco* functions; the page answers through window.ScilabMonaco. Offsets
   are those of the Swing document: models keep LF line ends. */
(function () {
    const LANG = 'scilab';
    const queue = [];
    const docs = {};
    let monaco = null, ed1 = null, ed2 = null, focused = null, shownId = null, split = null;
    let extensions = ['.sce', '.sci'], opts = {}, shortcuts = {}, menuOpen = false, lastUndo = '';

    function send(request) {
        if (window.ScilabMonaco) {
            window.ScilabMonaco({request: request, persistent: false, onSuccess: function () {}, onFailure: function () {}});
        }
    }
    /** Sends a message about document d, under its id so that Java routes it to that pane. */
    function sendDoc(d, message) {
        send('document:' + d.id + ':' + message);
    }
    /** Defines window.SciNotesMonaco<name> at once; calls made before Monaco exists run when it does. */
    function api(name, fn) {
        window['SciNotesMonaco' + name] = function () {
            if (monaco) {
                return fn.apply(null, arguments);
            }
            queue.push([fn, arguments]);
        };
    }
    const doc = (id) => docs[id];
    const shown = () => docs[shownId];
    const editor = () => (focused && focused.getModel() ? focused : ed1);
    const lf = (text) => String(text).replace(/\r\n?/g, '\n');
    /** "<length>:<hash>" with Java's String.hashCode, as MonacoEditorPane.contentDigest. */
    function digest(text) {
        let h = 0;
        for (let i = 0; i < text.length; i++) {
            h = (Math.imul(31, h) + text.charCodeAt(i)) | 0;
        }
        return text.length + ':' + h;
    }
    function hook(client, name) {
        const target = window[client];
        if (target && target[name]) {
            target[name].apply(target, Array.prototype.slice.call(arguments, 2));
        }
    }
    function isScilab(uri) {
        const name = decodeURIComponent(String(uri)).toLowerCase();
        return name.startsWith('untitled:') || extensions.some((ext) => name.endsWith(ext));
    }

    // ---- documents ----
    function newDoc(id, uri, text, rev, clean, readOnly) {
        const model = monaco.editor.createModel(lf(text), isScilab(uri) ? LANG : 'plaintext');
        model.setEOL(monaco.editor.EndOfLineSequence.LF);
        const d = {id: id, uri: uri, model: model, rev: rev, readOnly: !!readOnly, shared: false, applying: false,
            relaying: false, group: false, anchors: [], view: null};
        d.dg = digest(model.getValue());
        d.saved = clean ? d.dg : null;
        d.dirty = !clean;
        model.updateOptions({tabSize: opts.tabSize || 4, insertSpaces: opts.insertSpaces !== false});
        model.onDidChangeContent((e) => contentChanged(d, e));
        docs[id] = d;
        return d;
    }
    function contentChanged(d, e) {
        const before = d.dg, changes = e.changes.slice().sort((a, b) => b.rangeOffset - a.rangeOffset);
        d.dg = digest(d.model.getValue());
        if (!d.applying) {
            changes.forEach((c) => sendDoc(d, 'edit:' + d.rev + ':' + (++d.rev) + ':' + c.rangeOffset + ':' + c.rangeLength + ':' + c.text));
        }
        if (d.shared && !d.relaying) {
            sendDoc(d, 'history:' + JSON.stringify({b: before, a: d.dg, k: e.isUndoing ? 'undo' : e.isRedoing ? 'redo' : 'edit',
                c: changes.map((c) => [c.rangeOffset, c.rangeLength, c.text])}));
        }
        reportModified(d);
        hook('SciNotesLsp', 'documentChanged', d, e);
        if (d.id === shownId) {
            setTimeout(reportUndo, 0);
            if (opts.lineNumbers && opts.lineNumbers.mode === 'local') {
                applyLineNumbers();
            }
        }
    }
    function reportModified(d) {
        const dirty = d.saved === null || d.dg !== d.saved;
        if (dirty !== d.dirty) {
            d.dirty = dirty;
            sendDoc(d, 'modified:' + dirty);
        }
    }
    function reportUndo(force) {
        const d = shown();
        const state = d ? d.model.canUndo() + ':' + d.model.canRedo() : 'false:false';
        if (d && (force === true || state !== lastUndo)) {
            lastUndo = state;
            sendDoc(d, 'undoState:' + state);
        }
    }
    /** Replaces the text by its changed middle only, so carets and decorations elsewhere stay. */
    function replaceText(d, text, undoable) {
        const old = d.model.getValue();
        text = lf(text);
        let start = 0, end = 0;
        while (start < old.length && start < text.length && old[start] === text[start]) {
            start++;
        }
        while (end < old.length - start && end < text.length - start && old[old.length - 1 - end] === text[text.length - 1 - end]) {
            end++;
        }
        if (start === old.length && start === text.length) {
            return;
        }
        edit(d, [[start, old.length - start - end, text.substring(start, text.length - end)]], undoable);
    }
    /** Applies [offset, length, text] edits (offsets in the text before the edit) as one undo step. */
    function edit(d, list, undoable) {
        const m = d.model;
        const ops = list.map((c) => ({range: monaco.Range.fromPositions(m.getPositionAt(c[0]), m.getPositionAt(c[0] + c[1])),
            text: c[2], forceMoveMarkers: true}));
        if (undoable === false) {
            m.applyEdits(ops);
            return;
        }
        if (!d.group) {
            m.pushStackElement();
        }
        m.pushEditOperations(null, ops, () => null);
        if (!d.group) {
            m.pushStackElement();
        }
    }
    function withFlag(d, flag, fn) {
        d[flag] = true;
        try {
            fn();
        } finally {
            d[flag] = false;
        }
    }
    function showIn(ed, d) {
        if (ed && ed.getModel() !== (d && d.model)) {
            ed.setModel(d ? d.model : null);
        }
        if (ed && d) {
            ed.updateOptions({readOnly: d.readOnly});
        }
    }

    api('RegisterScilabExtensions', (list) => {
        extensions = list.map((ext) => String(ext).toLowerCase());
    });
    api('SetValue', (text, rev, clean) => {
        const d = docs.initial;
        if (d) {
            d.saved = clean ? digest(lf(text)) : null;
            d.dirty = !clean;
            withFlag(d, 'applying', () => replaceText(d, text, false));
            d.rev = rev;
            ed1.setPosition({lineNumber: 1, column: 1});
        }
    });
    api('AdoptInitialDocument', (id, uri, rev, clean, readOnly) => {
        const d = docs.initial;
        if (!d) {
            return;
        }
        delete docs.initial;
        Object.assign(d, {id: id, uri: uri, rev: rev, readOnly: readOnly, saved: clean ? d.dg : null, dirty: !clean});
        monaco.editor.setModelLanguage(d.model, isScilab(uri) ? LANG : 'plaintext');
        docs[id] = d;
        shownId = id;
        showIn(ed1, d);
        hook('SciNotesLsp', 'documentOpened', d);
        reportUndo(true);
    });
    api('CreateDocument', (id, uri, text, rev, clean, readOnly) => {
        if (!docs[id]) {
            hook('SciNotesLsp', 'documentOpened', newDoc(id, uri, text, rev, clean, readOnly));
        }
    });
    api('SelectDocument', (id, config) => {
        const d = doc(id), old = shown();
        if (!d) {
            return;
        }
        if (old && old !== d) {
            old.view = ed1.saveViewState();
        }
        shownId = id;
        showIn(ed1, d);
        if (old !== d && d.view) {
            ed1.restoreViewState(d.view);
        }
        if (split) {
            showIn(ed2, d);
        }
        applyOptions(config.options);
        setAnchors(config.anchors);
        reportUndo(true);
    });
    api('CloseDocument', (id) => {
        const d = doc(id);
        if (!d) {
            return;
        }
        [ed1, ed2].forEach((ed) => ed && ed.getModel() === d.model && ed.setModel(null));
        if (shownId === id) {
            shownId = null;
        }
        hook('SciNotesLsp', 'documentClosed', d);
        delete docs[id];
        d.model.dispose();
    });
    api('RenameDocument', (id, uri) => {
        const d = doc(id);
        if (d) {
            const old = d.uri;
            d.uri = uri;
            monaco.editor.setModelLanguage(d.model, isScilab(uri) ? LANG : 'plaintext');
            hook('SciNotesLsp', 'documentRenamed', d, old);
        }
    });
    api('SetDocumentValue', (id, text, rev, clean, readOnly) => {
        const d = doc(id);
        if (d) {
            if (clean) {
                d.saved = digest(lf(text));
            }
            withFlag(d, 'applying', () => replaceText(d, text, true));
            d.rev = rev;
            reportModified(d);
            setReadOnly(d, readOnly);
        }
    });
    function setReadOnly(d, readOnly) {
        d.readOnly = !!readOnly;
        [ed1, ed2].forEach((ed) => ed && ed.getModel() === d.model && ed.updateOptions({readOnly: d.readOnly}));
    }
    api('SetDocumentReadOnly', (id, readOnly) => doc(id) && setReadOnly(doc(id), readOnly));

    // ---- edits, revisions, undo, saved and shared state ----
    api('ApplyDocumentEdit', (id, expected, rev, offset, length, text) => {
        const d = doc(id);
        if (!d) {
            return;
        }
        if (d.rev !== expected) {
            sendDoc(d, 'syncMismatch:' + d.rev + ':' + expected);
            return;
        }
        withFlag(d, 'applying', () => edit(d, [[offset, length, lf(text)]], true));
        d.rev = rev;
    });
    api('BeginEditGroup', (id) => {
        const d = doc(id);
        if (d) {
            d.model.pushStackElement();
            d.group = true;
        }
    });
    api('EndEditGroup', (id) => {
        const d = doc(id);
        if (d) {
            d.group = false;
            d.model.pushStackElement();
        }
    });
    api('ApplyContentAsEdit', (id, text, saved) => {
        const d = doc(id);
        if (d) {
            // Every window reloads on its own, so this is not relayed as shared history.
            withFlag(d, 'relaying', () => replaceText(d, text, true));
            if (saved) {
                d.saved = d.dg;
                reportModified(d);
            }
        }
    });
    /** Runs an editing command on the focused field of the page other than an editor's text (the find widget's
        inputs, the breakpoint form) and returns true; false when no such field has the focus. */
    function inField(command, value) {
        const el = document.activeElement;
        if (!el || !/^(INPUT|TEXTAREA)$/.test(el.tagName) || el.classList.contains('inputarea')) {
            return false;
        }
        if (command === 'selectAll') {
            el.select();
        } else {
            document.execCommand(command, false, value);
        }
        return true;
    }
    const FIELD_COMMANDS = {'editor.action.selectAll': 'selectAll', 'editor.action.clipboardCutAction': 'cut',
        'editor.action.clipboardCopyAction': 'copy', deleteRight: 'forwardDelete'};
    api('ReplaceSelection', (text) => {
        const ed = editor();
        if (!inField('insertText', lf(text)) && ed.getModel()) {
            ed.pushUndoStop();
            ed.executeEdits('scinotes', ed.getSelections().map((s) => ({range: s, text: lf(text), forceMoveMarkers: true})));
            ed.pushUndoStop();
        }
    });
    api('Undo', () => inField('undo') || (shown() && shown().model.undo()));
    api('Redo', () => inField('redo') || (shown() && shown().model.redo()));
    api('NotifyUndoState', () => reportUndo(true));
    api('MarkDocumentSaved', (id, savedDigest) => {
        const d = doc(id);
        if (d) {
            d.saved = savedDigest;
            reportModified(d);
        }
    });
    api('ForgetSavedVersion', (id) => {
        const d = doc(id);
        if (d) {
            d.saved = null;
            reportModified(d);
        }
    });
    api('SetSharedDocument', (id, shared) => doc(id) && (doc(id).shared = !!shared));
    api('ApplySharedHistory', (id, change) => {
        const d = doc(id);
        let c;
        try {
            c = JSON.parse(change);
        } catch (e) {
            return d && sendDoc(d, 'historyMismatch:unreadable change');
        }
        if (!d) {
            return;
        }
        if (d.dg !== c.b) {
            return sendDoc(d, 'historyMismatch:content differs before ' + c.k);
        }
        withFlag(d, 'relaying', () => {
            // Undo and redo follow the other window's history; where this history differs, the edit itself is applied.
            if (c.k !== 'edit' && (c.k === 'undo' ? d.model.canUndo() : d.model.canRedo())) {
                d.model[c.k]();
                if (d.dg === c.a) {
                    return;
                }
                d.model[c.k === 'undo' ? 'redo' : 'undo']();
            }
            if (d.dg === c.b) {
                edit(d, c.c, true);
            }
        });
        if (d.dg !== c.a) {
            sendDoc(d, 'historyMismatch:content differs after ' + c.k);
        }
    });
    function replaceAsEdit(id, text) {
        const d = doc(id);
        if (d) {
            withFlag(d, 'relaying', () => replaceText(d, text, true));
        }
    }
    api('AdoptSharedContent', replaceAsEdit);
    api('RepairSharedDocument', replaceAsEdit);

    // ---- view, caret, focus ----
    const offsetOf = (model, position) => model.getOffsetAt(position);
    function reportSelection(ed) {
        const model = ed.getModel(), d = model && Object.values(docs).find((x) => x.model === model);
        if (!d) {
            return;
        }
        const s = ed.getSelection();
        const dot = offsetOf(model, s.getPosition()), mark = offsetOf(model, s.getSelectionStart());
        sendDoc(d, 'selection:' + dot + ':' + mark + ':' + dot);
    }
    api('Layout', () => {
        ed1.layout();
        if (split) {
            ed2.layout();
        }
    });
    api('SetPositionAtOffset', (offset) => {
        const ed = editor(), model = ed.getModel();
        if (model) {
            const p = model.getPositionAt(offset);
            ed.setPosition(p);
            ed.revealPositionInCenterIfOutsideViewport(p);
        }
    });
    api('SetSelectionAtOffsets', (start, end) => {
        const ed = editor(), model = ed.getModel();
        if (model) {
            const range = monaco.Range.fromPositions(model.getPositionAt(start), model.getPositionAt(end));
            ed.setSelection(range);
            ed.revealRangeInCenterIfOutsideViewport(range);
        }
    });
    api('RevealLine', (line) => {
        const ed = editor();
        if (ed.getModel()) {
            ed.setPosition({lineNumber: line, column: 1});
            ed.revealLineInCenter(line);
        }
    });
    api('Focus', () => editor().focus());
    api('Blur', () => document.activeElement && document.activeElement.blur());
    api('RunCommand', (command) => {
        const ed = editor();
        if (FIELD_COMMANDS[command] && inField(FIELD_COMMANDS[command])) {
            return;
        }
        ed.focus();
        ed.trigger('scinotes', command, null);
    });

    // ---- options, theme, line numbers, anchors ----
    function theme(t) {
        const tokens = t.tokens || {}, plain = tokens.defaultText || {foreground: '000000'};
        const rules = Object.keys(tokens).map((name) => {
            const style = t.syntaxHighlighting === false ? plain : tokens[name];
            return {token: name, foreground: style.foreground, fontStyle: style.fontStyle || ''};
        });
        // The language server's semantic "function" tokens (calls of functions defined in the files) look like macroInFile.
        rules.push(Object.assign({}, rules.find((r) => r.token === 'macroInFile'), {token: 'function'}));
        const ui = t.ui || {};
        monaco.editor.defineTheme('scinotes', {base: 'vs', inherit: true, rules: rules, colors: {
            'editor.background': '#' + (ui.background || 'FFFFFF'), 'editor.foreground': '#' + plain.foreground,
            'editorCursor.foreground': '#' + (ui.caret || '000000')}});
        monaco.editor.setTheme('scinotes');
    }
    function applyOptions(o) {
        if (!o || !o.theme) {
            return;
        }
        opts = o;
        const editorOptions = {fontSize: o.fontSize, renderLineHighlight: o.highlightCurrentLine ? 'line' : 'none',
            wordWrap: o.wordWrap, renderWhitespace: o.showWhitespaces ? 'all' : 'none',
            autoClosingBrackets: o.autoClosingPairs ? 'always' : 'never', autoClosingQuotes: o.autoClosingPairs ? 'always' : 'never',
            'semanticHighlighting.enabled': !!(o.theme && o.theme.semanticHighlighting)};
        if (o.fontFamily) {
            editorOptions.fontFamily = '"' + o.fontFamily + '", monospace';
        }
        [ed1, ed2].forEach((ed) => ed && ed.updateOptions(editorOptions));
        Object.values(docs).forEach((d) => d.model.updateOptions({tabSize: o.tabSize, insertSpaces: o.insertSpaces}));
        theme(o.theme);
        applyLineNumbers();
    }
    /** Whereami numbers: lines inside a function count from its "function" line. */
    function localNumbers(model) {
        if (model.localNumbersVersion !== model.getVersionId()) {
            const numbers = [], starts = [];
            for (let i = 1; i <= model.getLineCount(); i++) {
                const code = model.getLineContent(i).replace(/\/\/.*$/, '').trim();
                if (/^function\b/.test(code)) {
                    starts.push(i);
                }
                numbers[i] = starts.length ? i - starts[starts.length - 1] + 1 : i;
                if (/^endfunction\b/.test(code)) {
                    starts.pop();
                }
            }
            model.localNumbers = numbers;
            model.localNumbersVersion = model.getVersionId();
        }
        return model.localNumbers;
    }
    function applyLineNumbers() {
        const mode = (opts.lineNumbers || {}).mode;
        [ed1, ed2].forEach((ed) => ed && ed.updateOptions({lineNumbers: mode === 'off' ? 'off' : mode !== 'local' ? 'on'
            : (n) => (ed.getModel() ? String(localNumbers(ed.getModel())[n] || n) : String(n))}));
    }
    function setAnchors(list) {
        const d = shown();
        if (d) {
            d.anchors = d.model.deltaDecorations(d.anchors, (list || []).map((a) => ({range: new monaco.Range(a.line, 1, a.line, 1),
                options: {isWholeLine: true, linesDecorationsClassName: 'sn-anchor', hoverMessage: {value: a.name},
                    overviewRuler: {color: '#3070d0', position: monaco.editor.OverviewRulerLane.Left}}})));
        }
    }
    api('ApplyOptions', applyOptions);
    api('ApplyLineNumbers', (config) => {
        opts.lineNumbers = config;
        applyLineNumbers();
    });
    api('SetAnchors', setAnchors);

    // ---- shortcuts ----
    const chord = (ctrl, shift, alt) => '|' + !!ctrl + '|' + !!shift + '|' + !!alt;
    api('ConfigureShortcuts', (config) => {
        shortcuts = {};
        // Later rows win: a user binding on a disabled chord still bridges.
        (config.shortcuts || []).forEach((s) => {
            const c = chord(s.ctrlCmd, s.shift, s.alt);
            shortcuts[s.keyCode + c] = s;
            if (s.key) {
                shortcuts['key:' + s.key + c] = s;
            }
        });
    });
    function onKey(e) {
        if (e.key === 'Escape' && menuOpen) {
            closeMenu();
        }
        const c = chord(e.ctrlKey || e.metaKey, e.shiftKey, e.altKey);
        const s = shortcuts['key:' + String(e.key).toLowerCase() + c] || shortcuts[e.code + c];
        if (!s || s.nativePassthrough || ((s.bridge === 'shiftRight' || s.bridge === 'shiftLeft') && s.keyCode === 'Tab')) {
            return;
        }
        e.stopPropagation();
        if (!s.bridge) {
            // A disabled Monaco binding: fields of the find widget keep the browser's own action.
            if (!e.target.closest || !e.target.closest('.find-widget')) {
                e.preventDefault();
            }
            return;
        }
        e.preventDefault();
        if (s.monacoCommand) {
            editor().trigger('keyboard', s.monacoCommand, null);
        } else if (s.bridge === 'shiftRight' || s.bridge === 'shiftLeft') {
            editor().trigger('keyboard', s.bridge === 'shiftRight' ? 'editor.action.indentLines' : 'editor.action.outdentLines', null);
        } else {
            send('shortcut:' + s.bridge);
        }
    }
    window.addEventListener('keydown', onKey, true);

    // ---- edit commands ----
    /** The selected lines of the active editor, or all lines when nothing is selected and whole is set. */
    function lines(ed, whole) {
        const model = ed.getModel(), s = ed.getSelection();
        if (whole && s.isEmpty()) {
            return [1, model.getLineCount()];
        }
        const last = s.endColumn === 1 && s.endLineNumber > s.startLineNumber ? s.endLineNumber - 1 : s.endLineNumber;
        return [s.startLineNumber, last];
    }
    /** Runs fn(line text, line number) over the lines; a returned string replaces the line. One undo step. */
    function editLines(whole, fn) {
        const ed = editor(), model = ed.getModel();
        if (!model || ed.getOption(monaco.editor.EditorOption.readOnly)) {
            return;
        }
        const range = lines(ed, whole), ops = [];
        for (let n = range[0]; n <= range[1]; n++) {
            const text = model.getLineContent(n), result = fn(text, n);
            if (result !== undefined && result !== text) {
                ops.push({range: new monaco.Range(n, 1, n, text.length + 1), text: result});
            }
        }
        ed.pushUndoStop();
        ed.executeEdits('scinotes', ops);
        ed.pushUndoStop();
    }
    /** String literals of a line of code as [start, end] (end exclusive), and where its comment starts. */
    function scan(text) {
        const strings = [];
        let i = 0, prev = '';
        while (i < text.length) {
            const ch = text[i];
            if (ch === '/' && (text[i + 1] === '/' || text[i + 1] === '*')) {
                return {strings: strings, comment: i};
            }
            if (ch === '"' || (ch === "'" && !/[\w)\]}'.$#!?%]/.test(prev))) {
                let j = i + 1;
                while (j < text.length && !(/["']/.test(text[j]) && text[j + 1] !== text[j])) {
                    j += /["']/.test(text[j]) ? 2 : 1;
                }
                strings.push([i, Math.min(j + 1, text.length)]);
                i = j + 1;
                prev = "'";
                continue;
            }
            if (!/\s/.test(ch)) {
                prev = ch;
            }
            i++;
        }
        return {strings: strings, comment: -1};
    }
    /** The code of a line without strings, comments and bracketed parts (so that x(end) is no block end). */
    function code(text) {
        const s = scan(text);
        let out = (s.comment >= 0 ? text.substring(0, s.comment) : text).split('');
        s.strings.forEach((r) => out.fill(' ', r[0], r[1]));
        out = out.join('');
        for (let prev = ''; prev !== out;) {
            prev = out;
            out = out.replace(/\([^()]*\)|\[[^[\]]*\]|\{[^{}]*\}/g, ' ');
        }
        return out;
    }
    api('OpenFind', () => editor().trigger('scinotes', 'actions.find', null));
    api('OpenReplace', () => editor().trigger('scinotes', 'editor.action.startFindReplaceAction', null));
    api('FindNext', () => editor().trigger('scinotes', 'editor.action.nextMatchFindAction', null));
    api('FindPrevious', () => editor().trigger('scinotes', 'editor.action.previousMatchFindAction', null));
    api('CorrectIndentation', () => {
        const model = editor().getModel();
        if (!model) {
            return;
        }
        const unit = model.getOptions().insertSpaces ? ' '.repeat(model.getOptions().indentSize) : '\t';
        const range = lines(editor(), true);
        let level = 0;
        const levels = [];
        for (let n = 1; n <= range[1]; n++) {
            const c = code(model.getLineContent(n));
            const opens = (c.match(/\b(function|if|for|while|select|switch|try)\b/g) || []).length;
            const closes = (c.match(/\b(end|endfunction)\b/g) || []).length;
            const middle = /^\s*(end|endfunction|else|elseif|case|catch|otherwise)\b/.test(c) ? 1 : 0;
            levels[n] = Math.max(0, level - middle);
            level = Math.max(0, level + opens - closes);
        }
        editLines(true, (text, n) => (text.trim() ? unit.repeat(levels[n]) + text.trim() : ''));
    });
    api('RemoveTrailingSpaces', () => editLines(true, (text) => text.replace(/[ \t]+$/, '')));
    api('CommentSelection', () => editLines(false, (text) => '//' + text));
    api('UncommentSelection', () => editLines(false, (text) => text.replace(/^(\s*)\/\//, '$1')));
    api('TransformSelection', (mode) => {
        const ed = editor(), model = ed.getModel();
        if (!model) {
            return;
        }
        const change = mode === 'lower' ? (t) => t.toLowerCase() : mode === 'upper' ? (t) => t.toUpperCase()
            : (t) => t.replace(/\b(\w)(\w*)/g, (w, first, rest) => first.toUpperCase() + rest.toLowerCase());
        const ranges = ed.getSelections().map((s) => {
            const word = s.isEmpty() && model.getWordAtPosition(s.getPosition());
            return word ? new monaco.Range(s.startLineNumber, word.startColumn, s.startLineNumber, word.endColumn) : s;
        });
        ed.pushUndoStop();
        ed.executeEdits('scinotes', ranges.map((r) => ({range: r, text: change(model.getValueInRange(r))})));
        ed.setSelections(ed.getSelections());
        ed.pushUndoStop();
    });
    api('DoubleQuoteStrings', () => editLines(true, (text) => {
        const out = text.split('');
        scan(text).strings.forEach((r) => {
            if (out[r[0]] === "'" && r[1] - r[0] > 1 && /["']/.test(text[r[1] - 1])) {
                out[r[0]] = out[r[1] - 1] = '"';
            }
        });
        return out.join('');
    }));
    api('PasteColumn', (text) => {
        const ed = editor(), model = ed.getModel();
        if (!model) {
            return;
        }
        const p = ed.getPosition(), rows = lf(text).replace(/\n$/, '').split('\n'), ops = [];
        let tail = '';
        rows.forEach((row, i) => {
            const n = p.lineNumber + i;
            if (n > model.getLineCount()) {
                tail += '\n' + ' '.repeat(p.column - 1) + row;
                return;
            }
            const length = model.getLineMaxColumn(n);
            ops.push({range: new monaco.Range(n, Math.min(p.column, length), n, Math.min(p.column, length)),
                text: ' '.repeat(Math.max(0, p.column - length)) + row});
        });
        if (tail) {
            const last = model.getLineCount(), end = model.getLineMaxColumn(last);
            ops.push({range: new monaco.Range(last, end, last, end), text: tail});
        }
        ed.pushUndoStop();
        ed.executeEdits('scinotes', ops);
        ed.pushUndoStop();
    });
    api('RepeatSelectionOnColumn', () => {
        const ed = editor(), model = ed.getModel(), s = ed.getSelection();
        if (!model || s.startLineNumber === s.endLineNumber) {
            return;
        }
        // The selected part of the first line is repeated at the same column on the other selected lines.
        const text = model.getValueInRange(new monaco.Range(s.startLineNumber, s.startColumn, s.startLineNumber,
            model.getLineMaxColumn(s.startLineNumber)));
        editLines(false, (line, n) => (n === s.startLineNumber ? undefined
            : line.padEnd(s.startColumn - 1).substring(0, s.startColumn - 1) + text + line.substring(s.startColumn - 1)));
    });
    api('CopyAsHtmlWithLineNumbers', () => {
        const ed = editor(), model = ed.getModel();
        if (!model) {
            return;
        }
        const range = lines(ed, true), tokens = (opts.theme && opts.theme.tokens) || {};
        const esc = (t) => t.replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;');
        const style = (type) => {
            const t = tokens[type] || tokens.defaultText || {foreground: '000000'}, f = t.fontStyle || '';
            return 'color:#' + t.foreground + (f.includes('bold') ? ';font-weight:bold' : '') + (f.includes('italic') ? ';font-style:italic' : '')
                + (f.includes('underline') ? ';text-decoration:underline' : f.includes('strikethrough') ? ';text-decoration:line-through' : '');
        };
        const text = model.getValueInRange(new monaco.Range(range[0], 1, range[1], model.getLineMaxColumn(range[1])));
        const tokenized = monaco.editor.tokenize(text, model.getLanguageId()), width = String(range[1]).length;
        const html = text.split('\n').map((line, i) => {
            const row = tokenized[i] || [];
            const spans = row.map((t, k) => '<span style="' + style(t.type) + '">'
                + esc(line.substring(t.offset, k + 1 < row.length ? row[k + 1].offset : line.length)) + '</span>').join('');
            return '<span style="color:#808080">' + String(range[0] + i).padStart(width) + '  </span>' + (row.length ? spans : esc(line));
        }).join('\n');
        const background = opts.theme && opts.theme.ui ? opts.theme.ui.background : 'FFFFFF';
        send('copyHtmlWithLineNumbers:<pre style="background:#' + background + ';font-family:' + esc(opts.fontFamily || 'monospace')
            + '">' + html + '</pre>');
    });

    // ---- split view ----
    const box = (el, x, y, w, h) => Object.assign(el.style, {left: x + 'px', top: y + 'px', width: w + 'px', height: h + 'px',
        right: 'auto', bottom: 'auto', display: 'block'});
    api('EnableSplit', (primaryId) => {
        if (!ed2) {
            ed2 = createEditor(document.getElementById('secondary'));
            applyOptions(opts);
        }
        split = {};
        document.getElementById('secondary').style.display = 'block';
        showIn(ed2, doc(primaryId));
    });
    api('LayoutSplit', (px, py, pw, ph, sx, sy, sw, sh) => {
        if (!split) {
            return;
        }
        const horizontal = sx >= px + pw, divider = document.getElementById('divider');
        split = {horizontal: horizontal, start: horizontal ? px : py};
        box(document.getElementById('primary'), px, py, pw, ph);
        box(document.getElementById('secondary'), sx, sy, sw, sh);
        if (horizontal) {
            box(divider, px + pw, py, Math.max(4, sx - px - pw), ph);
        } else {
            box(divider, px, py + ph, pw, Math.max(4, sy - py - ph));
        }
        divider.style.cursor = horizontal ? 'col-resize' : 'row-resize';
        ed1.layout();
        ed2.layout();
    });
    api('DisableSplit', () => {
        split = null;
        ['primary', 'secondary', 'divider'].forEach((id) => {
            document.getElementById(id).removeAttribute('style');
        });
        if (ed2) {
            ed2.setModel(null);
        }
        if (focused === ed2) {
            focused = ed1;
        }
        ed1.layout();
    });
    function dragDivider(e) {
        const divider = e.target;
        divider.setPointerCapture(e.pointerId);
        divider.onpointerup = (up) => {
            divider.onpointerup = null;
            if (split && split.horizontal !== undefined) {
                send('splitSize:' + Math.max(0, Math.round((split.horizontal ? up.clientX : up.clientY) - split.start)));
            }
        };
    }

    // ---- the editors ----
    function closeMenu() {
        menuOpen = false;
        send('contextMenuClose:');
    }
    function createEditor(element) {
        const ed = monaco.editor.create(element, {model: null, automaticLayout: true, contextmenu: false, glyphMargin: false,
            dropIntoEditor: {enabled: false}, theme: 'scinotes', fixedOverflowWidgets: true});
        ed.onDidFocusEditorText(() => {
            focused = ed;
            send('focus:in');
        });
        ed.onDidChangeCursorSelection(() => reportSelection(ed));
        ed.onContextMenu((e) => {
            const model = ed.getModel(), p = e.target.position;
            e.event.preventDefault();
            // The glyph margin has the breakpoint form of dap.js instead.
            if (!model || e.target.type === monaco.editor.MouseTargetType.GUTTER_GLYPH_MARGIN) {
                return;
            }
            if (p && !ed.getSelection().containsPosition(p)) {
                ed.setPosition(p);
            }
            const s = ed.getSelection(), caret = offsetOf(model, s.getPosition()), x = Math.round(e.event.browserEvent.clientX);
            const y = Math.round(e.event.browserEvent.clientY), d = Object.values(docs).find((v) => v.model === model);
            menuOpen = true;
            sendDoc(d, 'contextMenu:' + caret + (s.isEmpty() ? '' : ':' + offsetOf(model, s.getSelectionStart()) + ':' + caret) + ':' + x + ':' + y);
        });
        ed.onMouseDown((e) => {
            const model = ed.getModel(), p = e.target.position;
            if (!model || !p || !(e.event.ctrlKey || e.event.metaKey)) {
                return;
            }
            // Ctrl+click on a mail address of a comment: Java opens what is under the caret.
            const row = monaco.editor.tokenize(model.getLineContent(p.lineNumber), model.getLanguageId())[0] || [];
            const token = row.filter((t) => t.offset < p.column).pop();
            if (token && token.type === 'mail') {
                sendDoc(Object.values(docs).find((v) => v.model === model), 'openUrlAt:' + offsetOf(model, p));
            }
        });
        ed.onDidAttemptReadOnlyEdit(() => send('infoBar:Read-only document'));
        hook('SciNotesDap', 'editorCreated', ed);
        return ed;
    }
    function start() {
        const language = window.SciNotesScilabLanguage;
        monaco.languages.register({id: LANG, extensions: extensions, aliases: ['Scilab']});
        monaco.languages.setMonarchTokensProvider(LANG, language.monarch);
        monaco.languages.setLanguageConfiguration(LANG, language.configuration);
        monaco.languages.registerCompletionItemProvider(LANG, {provideCompletionItems: (model, position) => {
            const word = model.getWordUntilPosition(position);
            const range = new monaco.Range(position.lineNumber, word.startColumn, position.lineNumber, word.endColumn);
            return {suggestions: opts.snippets === false ? [] : Object.keys(language.snippets).map((k) => ({label: k,
                kind: monaco.languages.CompletionItemKind.Snippet, insertText: language.snippets[k], range: range,
                insertTextRules: monaco.languages.CompletionItemInsertTextRule.InsertAsSnippet}))};
        }});
        monaco.editor.registerLinkOpener({open: (uri) => {
            send('openUrl:' + uri.toString(true));
            return true;
        }});
        theme({});
        ed1 = focused = createEditor(document.getElementById('primary'));
        newDoc('initial', 'untitled:initial', '', 0, true, false);
        shownId = 'initial';
        showIn(ed1, docs.initial);
        window.addEventListener('wheel', (e) => {
            if (e.ctrlKey) {
                e.preventDefault();
                e.stopPropagation();
                send('zoom:' + (e.deltaY < 0 ? 1 : -1));
            }
        }, {capture: true, passive: false});
        window.addEventListener('dragover', (e) => e.preventDefault(), true);
        window.addEventListener('drop', (e) => {
            e.preventDefault();
            e.stopPropagation();
            if (e.dataTransfer && e.dataTransfer.files.length) {
                send('dropFiles:');
            }
        }, true);
        window.addEventListener('mousedown', () => menuOpen && closeMenu(), true);
        document.getElementById('divider').addEventListener('pointerdown', dragDivider);
        while (queue.length) {
            const call = queue.shift();
            call[0].apply(null, call[1]);
        }
        send('monacoReady');
    }

    // Shared with lsp.js and dap.js, the entry points of the language-server and debugger clients.
    window.SciNotesPage = {api: api, send: send, sendDoc: sendDoc, docs: docs, shown: shown, editor: editor,
        editors: () => [ed1, ed2].filter(Boolean), monaco: () => monaco};

    // Monaco's AMD build, from the folder given as the "vs" query parameter.
    const vs = (new URLSearchParams(location.search).get('vs') || '../../../../thirdparty/web/monaco-editor/vs').replace(/\/+$/, '');
    const loader = document.createElement('script');
    loader.src = vs + '/loader.js';
    loader.onload = () => {
        window.require.config({paths: {vs: vs}});
        window.require(['vs/editor/editor.main'], () => {
            // Workers cannot load scripts from file: pages, so Monaco runs their code in the page.
            window.MonacoEnvironment = {getWorker: () => {
                throw new Error('no workers for file: pages');
            }};
            monaco = window.monaco;
            start();
        });
    };
    document.head.appendChild(loader);
})();
