/* Entry points of the page's debugger client, and the breakpoints it will use. The breakpoints (glyph-margin
   decorations that follow edits) and their dapBreakpoints: reports work now; the client itself (connection to
   config.url, DAP requests, dapStopped:, dapExecutionEnded:, state updates) comes with the debugger issue and
   fills in command, runToCursor and execute. */
(function (page) {
    const dap = window.SciNotesDap = {
        /** {"url", "sessionId", "messages"} from Java. */
        config: null,
        /** The whole breakpoint store of all windows, as Java last sent it. */
        stored: null,
        /** The armed run-to-cursor target {doc, line, continueSession}. */
        runTarget: null,
        command: function (command) {},
        runToCursor: function (target) {},
        execute: function (code, clearVars, stopAtFirstInstruction) {},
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
            ed.onMouseDown((e) => {
                const monaco = page.monaco(), doc = page.shown();
                if (doc && e.target.type === monaco.editor.MouseTargetType.GUTTER_GLYPH_MARGIN && e.target.position) {
                    toggle(doc, e.target.position.lineNumber);
                }
            });
            ed.updateOptions({glyphMargin: !!dap.config});
        }
    };
    function draw(doc, list) {
        const monaco = page.monaco(), b = doc.breakpoints || (doc.breakpoints = {sourcePath: '', ids: [], meta: {}});
        const ids = doc.model.deltaDecorations(b.ids, list.map((p) => ({range: new monaco.Range(p.line, 1, p.line, 1),
            options: {stickiness: monaco.editor.TrackedRangeStickiness.NeverGrowsWhenTypingAtEdges,
                glyphMarginClassName: p.enabled ? 'sn-breakpoint' : 'sn-breakpoint-disabled',
                glyphMarginHoverMessage: {value: (dap.config && dap.config.messages[p.enabled ? 'breakpoint' : 'breakpointDisabled']) || ''}}})));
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
    function toggle(doc, line) {
        const list = dap.breakpoints(doc), kept = list.filter((p) => p.line !== line);
        draw(doc, kept.length < list.length ? kept : list.concat([{line: line, enabled: true}]));
        report(doc);
    }
    const each = (fn) => Object.values(page.docs).forEach((doc) => doc.breakpoints && fn(doc));
    page.api('ConfigureDap', (config) => {
        dap.config = config;
        page.editors().forEach((ed) => ed.updateOptions({glyphMargin: true}));
        dap.state({});
    });
    page.api('SetStoredBreakpoints', (all) => {
        dap.stored = all;
    });
    page.api('SetDocumentBreakpoints', (id, uri, sourcePath, list) => {
        const doc = page.docs[id];
        if (doc) {
            draw(doc, (list || []).filter((p) => p.line >= 1 && p.line <= doc.model.getLineCount()));
            doc.breakpoints.sourcePath = sourcePath;
        }
    });
    page.api('PrepareDocumentBreakpointsForSave', (id) => page.docs[id] && report(page.docs[id]));
    page.api('RemoveDocumentBreakpoints', (id) => {
        const doc = page.docs[id];
        if (doc && doc.breakpoints) {
            doc.model.deltaDecorations(doc.breakpoints.ids, []);
            delete doc.breakpoints;
        }
    });
    page.api('SetAllBreakpointsEnabled', (enabled) => each((doc) => draw(doc, dap.breakpoints(doc).map((p) => Object.assign(p, {enabled: enabled})))));
    page.api('RemoveAllBreakpoints', () => each((doc) => draw(doc, [])));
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
