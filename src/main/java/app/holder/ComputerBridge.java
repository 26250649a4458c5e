package app.holder;

/**
 * Ties the RD500B display computer to the connected computer's address, the BLE manager and the
 * service while LoggerService runs. address is set when the computer connects and cleared on
 * disconnect; usesPa500 tells which status characteristic that computer takes.
 */
public final class ComputerBridge {
    public Object service;
    public Object bleManager;
    public Object computer;
    public Object address;
    public boolean usesPa500;
}
