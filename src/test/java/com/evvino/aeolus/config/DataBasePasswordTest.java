/*
 * Checks that a data source declared in Aeolus XML opens a working MyBatis session for each of
 * three password encodings: NONE, BASE64 and AES. The AES value is encrypted with this machine's
 * key and Base64-encoded, as the config expects. An in-memory H2 database is created once with the
 * plain password. Each case then builds a config, opens a session against it and checks the
 * connection.
 */
package com.evvino.aeolus.config;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.junit.Test;

import com.evvino.aeolus.common.utils.SymmetricEncryptionUtils;

/**
 * A data source opens with its password given as NONE, BASE64 and AES (this machine's key).
 */
public class DataBasePasswordTest {

	private static final String PASSWORD = "s3cret";

	@Test
	public void passwordTypesOpenTheDataSource() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after connections close. Creating
		// it with user sa and PASSWORD fixes the credentials that each case's decoded password
		// must match.
		Connection keep = DriverManager.getConnection("jdbc:h2:mem:pwd;DB_CLOSE_DELAY=-1", "sa", PASSWORD);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(SymmetricEncryptionUtils.getMachineAESKey(), "AES"));
		// Base64 turns the cipher bytes into text that can sit in an XML attribute.
		String aes = Base64.encodeBase64String(cipher.doFinal(PASSWORD.getBytes(StandardCharsets.UTF_8)));
		String base64 = Base64.encodeBase64String(PASSWORD.getBytes(StandardCharsets.UTF_8));
		String[][] cases = { { PASSWORD, "NONE" }, { base64, "BASE64" }, { aes, "AES" } };
		for (String[] c : cases) {
			String xml = "<aeolus><data-sources default=\"pw\"><data-source id=\"pw\" type=\"druid\" dialect=\"h2\">"
					+ "<url value=\"jdbc:h2:mem:pwd\"/><user value=\"sa\"/><password value=\"" + c[0] + "\" type=\"" + c[1]
					+ "\"/></data-source></data-sources></aeolus>";
			String mybatis = new AeolusConfigBuilder(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
					.buildMybatisConfig();
			// The environment id "pw" is the data-source id declared in the XML.
			SqlSession session = new SqlSessionFactoryBuilder().build(new StringReader(mybatis), "pw").openSession();
			try {
				// The assertion message is the password type, so a failure names the encoding.
				assertTrue(c[1], session.getConnection().isValid(1));
			} finally {
				session.close();
			}
		}
		keep.close();
	}
}
