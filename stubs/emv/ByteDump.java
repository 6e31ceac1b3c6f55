// Stand-in for the vendor's parcel of one EMV application record (EmvCoreManager passes it on).
package emv;

public class ByteDump {
}
