class ByteSource implements Renderable {
    protected byte[] data;
    protected int mark;
    protected int position;
    protected int limit;

    protected ByteSource(byte[] data, int limit) {
        // The caller's array itself is kept, so later writes by the caller show here.
        this.data = data;
        this.limit = limit;
        this.position = 0;
    }

}
