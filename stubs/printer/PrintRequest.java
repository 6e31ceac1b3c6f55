// Stand-in for the vendor's printer query parcel: the service fills in the paper width in dots
// and whether paper is loaded.
package printer;

public class PrintRequest {
    public int xPixels = 0xFFFFF;
    public int paperStatus;
}
