package matrix.db;

/**
 * Stand-in for the PLM server's checkout ticket: the files to send, and where they lie.
 */
public class TicketWrapper {
    private final String exportString;
    private final String actionURL;

    public TicketWrapper(String exportString, String actionURL) {
        this.exportString = exportString;
        this.actionURL = actionURL;
    }

    public String getExportString() {
        return exportString;
    }

    public String getActionURL() {
        return actionURL;
    }
}
