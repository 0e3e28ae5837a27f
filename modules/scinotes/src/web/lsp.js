/* Entry points of the page's language-server client. The client itself (completion, signature help,
   definitions as openDefinition:<uri>:<line>:<column>, semantic tokens) comes with the language-server issue;
   monaco.js already calls these hooks for every document it opens, changes, renames or closes. */
(function (page) {
    const lsp = window.SciNotesLsp = {
        /** {"url", "documentUri", "languageId", "enableSignatureHelp"} from Java, kept for the client. */
        config: null,
        documentOpened: function (doc) {},
        documentChanged: function (doc, event) {},
        documentRenamed: function (doc, oldUri) {},
        documentClosed: function (doc) {}
    };
    page.api('ConfigureLsp', function (config) {
        lsp.config = config;
    });
})(window.SciNotesPage);
