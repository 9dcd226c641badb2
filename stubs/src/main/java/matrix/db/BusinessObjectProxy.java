package matrix.db;

/**
 * Stand-in for the PLM server's reference to the file of a business object to check out.
 */
public class BusinessObjectProxy {
    private final String objectId;

    public BusinessObjectProxy(String objectId, String format, String fileName, boolean locked, boolean append) {
        this.objectId = objectId;
    }

    public String getObjectId() {
        return objectId;
    }
}
