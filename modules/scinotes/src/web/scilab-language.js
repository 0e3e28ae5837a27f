/* The program's language for Monaco: a Monarch tokenizer whose token names are the theme's (defaultText,
   structure, control, functionKeyword, constants, primitive, macro, macroInFile, inputOutputArgs, identifier,
   field, number, string, latexString, operator, openClose, special, comment, url, mail, todo, author,
   latexComment), the editing rules, and the keyword snippets. */
window.SciNotesScilabLanguage = (function () {
    const words = (s) => s.split(' ');
    // Either "Name" or "Name'": a quote right after a value is the transpose operator, not a string.
    const value = () => ({cases: {'@structure': 'structure', '@control': 'control', '@functionKeywords': 'functionKeyword',
        '@constants': 'constants', '@primitives': 'primitive', '@macros': 'macro', '@default': 'identifier'}});
    const eos = (token) => ({cases: {'@eos': {token: token, next: '@pop'}, '@default': token}});
    const inComment = (end) => [
        [/((https?|ftp):\/\/|www\.)[^\s]*[^\s.,;:!?)]/, end('url')],
        [/[\w.+-]+@[\w-]+(\.[\w-]+)+/, end('mail')],
        [/\b(TODO|FIXME|XXX)\b/, end('todo')],
        [/\b([Aa]uthors?|AUTHORS?|Copyright)\b/, end('author')],
        [/\$[^$]*\$/, end('latexComment')]
    ];
    const monarch = {
        defaultToken: 'defaultText',
        tokenPostfix: '',
        ident: /[a-zA-Z_%#!?][\w#!$?]*/,
        num: /(0[xX][0-9a-fA-F]+|(\d+\.?\d*|\.\d+)([eEdD][+-]?\d+)?)/,
        structure: words('if then else elseif end for while do select case switch otherwise try catch'),
        control: words('break continue return resume abort pause quit exit'),
        functionKeywords: words('endfunction'),
        constants: words('%pi %e %i %t %f %T %F %nan %inf %eps %s %z %io %tk %gui %fftw %driverName SCI SCIHOME TMPDIR home'),
        primitives: words('disp size zeros ones eye rand sum prod max min abs sqrt exp log log10 sin cos tan asin acos atan ' +
            'sinh cosh tanh floor ceil round int fix real imag conj isempty length find sort gsort string msprintf ' +
            'mprintf printf sprintf error warning typeof type exists execstr evstr strcat strsubst part strindex ' +
            'strsplit input mfprintf mopen mclose mgetl mputl figure clc clear clearglobal who format funcprot tic toc ' +
            'getdate inv det norm matrix grep regexp tokens convstr ascii isdef or and not cumsum cumprod kron ' +
            'list tlist mlist struct cell getfield setfield fieldnames iscell isstruct isreal global exec getd'),
        macros: words('plot plot2d plot3d linspace logspace mean median stdev variance modulo pmodulo repmat isvector ' +
            'isscalar isrow iscolumn ismatrix xlabel ylabel title legend subplot deff isnum isfield num2str blanks'),
        tokenizer: {
            root: [
                [/\/\/$/, 'comment'],
                [/\/\//, 'comment', '@lineComment'],
                [/\/\*/, 'comment', '@blockComment'],
                [/function\b/, 'functionKeyword', '@functionHead'],
                [/(@ident)('+)/, [value(), 'operator']],
                [/@ident/, value()],
                [/(@num)('+)/, ['number', 'operator']],
                [/@num/, 'number'],
                [/([)\]}])('+)/, ['openClose', 'operator']],
                [/[()[\]{}]/, 'openClose'],
                [/\.'/, 'operator'],
                [/(\.)([a-zA-Z_]\w*)/, ['operator', 'field']],
                [/\.\.+/, 'special'],
                [/"/, 'string', '@doubleQuoted'],
                [/'/, 'string', '@singleQuoted'],
                [/[=<>~!&|@+\-*/\\^:,;.$]+/, 'operator'],
                [/\s+/, 'defaultText']
            ],
            lineComment: inComment(eos).concat([[/[\w.+-]+|\s+|[^\w\s]/, eos('comment')]]),
            blockComment: inComment((t) => t).concat([[/\*\//, 'comment', '@pop'], [/[\w.+-]+|\s+|[^\w\s]/, 'comment']]),
            doubleQuoted: [[/""|''/, 'string'], [/\$[^$"']*\$/, 'latexString'], [/["']/, 'string', '@pop'], [/[^"'$]+|\$/, 'string']],
            singleQuoted: [[/""|''/, 'string'], [/\$[^$"']*\$/, 'latexString'], [/["']/, 'string', '@pop'], [/[^"'$]+|\$/, 'string']],
            functionHead: [
                [/\s+/, 'defaultText'],
                [/(\[)([^\]]*)(\])(\s*)(=)/, ['openClose', 'inputOutputArgs', 'openClose', 'defaultText', 'operator']],
                [/(@ident)(\s*)(=)/, ['inputOutputArgs', 'defaultText', 'operator']],
                [/(@ident)(\s*)(\()([^)]*)(\))/, ['macroInFile', 'defaultText', 'openClose', 'inputOutputArgs', {token: 'openClose', next: '@pop'}]],
                [/@ident/, 'macroInFile', '@pop'],
                [/[^\s]/, 'defaultText', '@pop']
            ]
        }
    };
    const opening = /^\s*(function|if|for|while|select|switch|try|else|elseif|case|catch|otherwise)\b/;
    const configuration = {
        comments: {lineComment: '//', blockComment: ['/*', '*/']},
        brackets: [['(', ')'], ['[', ']'], ['{', '}']],
        autoClosingPairs: [{open: '(', close: ')'}, {open: '[', close: ']'}, {open: '{', close: '}'},
            {open: '"', close: '"', notIn: ['string', 'comment']}, {open: "'", close: "'", notIn: ['string', 'comment']}],
        surroundingPairs: [{open: '(', close: ')'}, {open: '[', close: ']'}, {open: '"', close: '"'}, {open: "'", close: "'"}],
        indentationRules: {increaseIndentPattern: opening, decreaseIndentPattern: /^\s*(end|endfunction|else|elseif|case|catch|otherwise)\b/},
        wordPattern: /(-?\d*\.\d\w*)|([%#!?$]?[\w#!$?]+)/g
    };
    const snippets = {
        'if': 'if ${1:condition} then\n\t$0\nend', 'for': 'for ${1:i} = ${2:1:n}\n\t$0\nend',
        'while': 'while ${1:condition}\n\t$0\nend', 'select': 'select ${1:expr}\ncase ${2:value} then\n\t$0\nend',
        'try': 'try\n\t$0\ncatch\nend', 'function': 'function ${1:y} = ${2:name}(${3:x})\n\t$0\nendfunction'
    };
    return {monarch: monarch, configuration: configuration, snippets: snippets};
})();
