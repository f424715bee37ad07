package org.galteza.pdf2;

/**
 * A factory for {@link SignatureHandler} objects. A new handler is
 * created for each signature that is signed or verified.
 *
 * @see FormSignature#registerHandlerForVerification
 * @see FormSignature#HANDLER_SELFSIGN
 */
public interface SignatureHandlerFactory {

    /**
     * Return a new SignatureHandler
     */
    SignatureHandler getHandler();
}
