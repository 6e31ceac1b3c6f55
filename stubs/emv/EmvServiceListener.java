// Stand-in for the vendor's EMV kernel listener type that EmvCoreManager.bindListener passes on.
package emv;

public interface EmvServiceListener {
}
