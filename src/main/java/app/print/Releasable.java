package app.print;

public interface Releasable {
    void release();
}
