package zalderex.transfer.client.core;

/**
 * A user interface of the transfers, made by Conf.getTransferUI from the transferui class name.
 */
public interface TransferUI {
}
