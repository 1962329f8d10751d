package ischool.dsa.security.enhanced.keysource;

import java.security.PublicKey;

public interface IKeySource {

	PublicKey getPublicKey() throws Exception;
}
