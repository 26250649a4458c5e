/*
 * Command kinds CommandQueueWorker dispatches on; Quit ends its loop.
 */
package app.ble;

public enum CommandType {
    Quit,
    Read,
    Write,
    RawRead,
    RawWrite,
    WriteNoResponse,
    WritesNoResponse,
    WritesNoResponseNoWait,
    WriteDescriptor,
    ConnectGatt,
    DisconnectGatt,
    DiscoverServices,
    Progress,
    Wait
}
