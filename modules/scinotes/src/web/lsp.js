/* The page's language-server client: one WebSocket to the server given by SciNotesMonacoConfigureLsp, one JSON-RPC
   message per text frame. Every program document of the page is opened there with its full text; Monaco's completion,
   signature help, definition and semantic tokens ask the server. A definition in another file goes to Java as
   openDefinition:<uri>:<line>:<column> (1-based), which opens that file at its line. */
(function (page) {
    const KINDS = ['Text', 'Method', 'Function', 'Constructor', 'Field', 'Variable', 'Class', 'Interface', 'Module',
        'Property', 'Unit', 'Value', 'Enum', 'Keyword', 'Snippet', 'Color', 'File', 'Reference', 'Folder', 'EnumMember',
        'Constant', 'Struct', 'Event', 'Operator', 'TypeParameter'];
    const pending = {};
    let socket = null, ready = false, nextId = 1, capabilities = {}, tokensChanged = null, refresh = null;

    function post(method, params, id) {
        socket.send(JSON.stringify(Object.assign({jsonrpc: '2.0', method: method, params: params}, id ? {id: id} : {})));
    }
    function request(method, params) {
        if (!socket || socket.readyState !== WebSocket.OPEN) {
            return Promise.resolve(null);
        }
        const id = nextId++;
        return new Promise((resolve) => {
            pending[id] = resolve;
            post(method, params, id);
        });
    }
    const docOf = (model) => Object.values(page.docs).find((d) => d.model === model);
    const isProgram = (d) => d.model.getLanguageId() === lsp.config.languageId;
    /** Parameters of a request at a position of a model, or null for a document the server does not have. */
    function at(model, position) {
        const d = docOf(model);
        return d && d.lspUri ? {textDocument: {uri: d.lspUri}, position: {line: position.lineNumber - 1, character: position.column - 1}} : null;
    }
    const ask = (method, params) => (params ? request(method, params) : Promise.resolve(null));

    function open(d) {
        if (d.lspUri && d.lspUri !== d.uri) {
            close(d);
        }
        if (ready && !d.lspUri && isProgram(d)) {
            d.lspUri = d.uri;
            post('textDocument/didOpen', {textDocument: {uri: d.uri, languageId: lsp.config.languageId,
                version: d.model.getVersionId(), text: d.model.getValue()}});
        }
        changed();
    }
    function close(d) {
        if (ready && d.lspUri) {
            post('textDocument/didClose', {textDocument: {uri: d.lspUri}});
        }
        d.lspUri = null;
        changed();
    }
    /** Other documents' colouring depends on this one's functions: it is asked again once Java has indexed it. */
    function changed() {
        clearTimeout(refresh);
        refresh = setTimeout(() => tokensChanged && tokensChanged.fire(), 500);
    }

    function providers(monaco) {
        const languages = monaco.languages, id = lsp.config.languageId;
        const range = (r) => new monaco.Range(r.start.line + 1, r.start.character + 1, r.end.line + 1, r.end.character + 1);
        languages.registerCompletionItemProvider(id, {provideCompletionItems: (model, position) => {
            const word = model.getWordUntilPosition(position);
            const where = new monaco.Range(position.lineNumber, word.startColumn, position.lineNumber, word.endColumn);
            return ask('textDocument/completion', at(model, position)).then((result) => ({suggestions:
                ((result && result.items) || result || []).map((item) => ({label: item.label, detail: item.detail,
                    kind: languages.CompletionItemKind[KINDS[(item.kind || 1) - 1]], insertText: item.insertText || item.label, range: where}))}));
        }});
        if (lsp.config.enableSignatureHelp && capabilities.signatureHelpProvider) {
            languages.registerSignatureHelpProvider(id, {signatureHelpTriggerCharacters: capabilities.signatureHelpProvider.triggerCharacters,
                provideSignatureHelp: (model, position) => ask('textDocument/signatureHelp', at(model, position))
                    .then((result) => (result && result.signatures.length ? {value: result, dispose: () => {}} : null))});
        }
        languages.registerDefinitionProvider(id, {provideDefinition: (model, position) => {
            const d = docOf(model);
            return ask('textDocument/definition', at(model, position)).then((result) => (result ? [].concat(result) : [])
                .map((l) => ({uri: l.uri === d.lspUri ? model.uri : monaco.Uri.parse(l.uri), range: range(l.range)})));
        }});
        // Monaco moves the caret itself within the same model; another file is opened by Java.
        monaco.editor.registerEditorOpener({openCodeEditor: (source, resource, where) => {
            if (resource.scheme !== 'file') {
                return false;
            }
            const p = where && (where.startLineNumber ? {lineNumber: where.startLineNumber, column: where.startColumn} : where);
            page.send('openDefinition:' + encodeURIComponent(resource.toString()) + ':' + (p ? p.lineNumber : 1) + ':' + (p ? p.column : 1));
            return true;
        }});
        const semantic = capabilities.semanticTokensProvider;
        if (semantic) {
            tokensChanged = new monaco.Emitter();
            languages.registerDocumentSemanticTokensProvider(id, {onDidChange: tokensChanged.event, getLegend: () => semantic.legend,
                provideDocumentSemanticTokens: (model) => ask('textDocument/semanticTokens/full', docOf(model) && docOf(model).lspUri
                    && {textDocument: {uri: docOf(model).lspUri}}).then((result) => (result ? {data: new Uint32Array(result.data)} : null)),
                releaseDocumentSemanticTokens: () => {}});
        }
    }

    const lsp = window.SciNotesLsp = {
        /** {"url", "documentUri", "languageId", "enableSignatureHelp"} from Java, kept for the client. */
        config: null,
        documentOpened: open,
        documentChanged: function (d) {
            if (ready && d.lspUri) {
                post('textDocument/didChange', {textDocument: {uri: d.lspUri, version: d.model.getVersionId()},
                    contentChanges: [{text: d.model.getValue()}]});
            }
            changed();
        },
        documentRenamed: function (d) {
            close(d);
            open(d);
        },
        documentClosed: close
    };
    page.api('ConfigureLsp', function (config) {
        if (socket) {
            return;
        }
        lsp.config = config;
        socket = new WebSocket(config.url);
        socket.onopen = () => {
            request('initialize', {processId: null, rootUri: null, capabilities: {}}).then((result) => {
                capabilities = (result && result.capabilities) || {};
                post('initialized', {});
                ready = true;
                providers(page.monaco());
                Object.values(page.docs).forEach(open);
            });
        };
        socket.onmessage = (e) => {
            const message = JSON.parse(e.data);
            if (message.id !== undefined && pending[message.id]) {
                pending[message.id](message.result === undefined ? null : message.result);
                delete pending[message.id];
            }
        };
        socket.onclose = () => {
            ready = false;
        };
    });
})(window.SciNotesPage);
