package ischool.dsa.security.passport.certificate;

import java.security.PublicKey;

public interface ICertProvider {
	public PublicKey getPublicKey();
}
