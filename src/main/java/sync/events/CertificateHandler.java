/*
 * Callback that handles the certificate with a given name and reports through a
 * CertificateListener.
 */
package sync.events;

import listeners.CertificateListener;

public interface CertificateHandler {
	
	public void handleCertificate(String name, CertificateListener listener);
	
}
