/**
 * Wraps a byte array and resource id; the constructor sets position to zero and leaves mark at
 * zero.
 */
class ByteSource implements Renderable {
    protected byte[] data;
    protected int mark;
    protected int position;
    protected int resourceId;

    protected ByteSource(byte[] data, int resourceId) {
        this.data = data;
        this.resourceId = resourceId;
        this.position = 0;
    }

}
