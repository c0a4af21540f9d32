package javax.bluetooth;

/**
 * Receives the results of device inquiries (DiscoveryAgent.startInquiry) and service searches
 * (DiscoveryAgent.searchServices). The status values are the JSR-82 ones.
 */
public interface DiscoveryListener {

    /**
     * The inquiry ended normally.
     */
    public static final int INQUIRY_COMPLETED = 0x00;

    /**
     * The inquiry was cancelled by the application.
     */
    public static final int INQUIRY_TERMINATED = 0x05;

    /**
     * The inquiry ended because of an error.
     */
    public static final int INQUIRY_ERROR = 0x07;

    /**
     * The service search ended normally.
     */
    public static final int SERVICE_SEARCH_COMPLETED = 0x01;

    /**
     * The service search was cancelled by the application.
     */
    public static final int SERVICE_SEARCH_TERMINATED = 0x02;

    /**
     * The service search ended because of an error.
     */
    public static final int SERVICE_SEARCH_ERROR = 0x03;

    /**
     * The service search ended without finding any matching record.
     */
    public static final int SERVICE_SEARCH_NO_RECORDS = 0x04;

    /**
     * The remote device to be searched could not be reached.
     */
    public static final int SERVICE_SEARCH_DEVICE_NOT_REACHABLE = 0x06;

    /**
     * Called once for each device found during an inquiry.
     *
     * @param btDevice the device that was found
     * @param cod the class of device it reported
     */
    public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod);

    /**
     * Called with the service records found by a service search.
     *
     * @param transID the transaction ID of the search
     * @param servRecord the records found
     */
    public void servicesDiscovered(int transID, ServiceRecord[] servRecord);

    /**
     * Called when a service search ends.
     *
     * @param transID the transaction ID of the search
     * @param respCode one of the SERVICE_SEARCH_ constants
     */
    public void serviceSearchCompleted(int transID, int respCode);

    /**
     * Called when an inquiry ends.
     *
     * @param discType one of INQUIRY_COMPLETED, INQUIRY_TERMINATED or INQUIRY_ERROR
     */
    public void inquiryCompleted(int discType);
}
