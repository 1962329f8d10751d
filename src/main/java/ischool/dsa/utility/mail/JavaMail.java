/*
 * Sends one plain-text email. It builds a Session from the JVM system properties, fills a
 * MimeMessage with the sender, the parsed recipients and a UTF-8 subject and body, then hands it
 * to Transport.send, which connects, sends and closes.
 */
package ischool.dsa.utility.mail;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * 寄送純文字郵件。SMTP 主機與寄件者取自 JavaMail 的系統屬性
 * (mail.smtp.host、mail.smtp.port、mail.from；未設定時為 localhost:25 與本機帳號)。
 */
public class JavaMail {

	/**
	 * @param subject 主旨
	 * @param body 內容
	 * @param to 收件者，以逗號分隔
	 */
	public static void sendMail(String subject, String body, String to) throws MessagingException {
		Session session = Session.getInstance(System.getProperties());

		MimeMessage message = new MimeMessage(session);
		message.setFrom();
		// InternetAddress.parse splits the comma-separated list and throws AddressException, a
		// MessagingException, on a malformed address.
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		message.setSubject(subject, "UTF-8");
		message.setText(body, "UTF-8");

		Transport.send(message);
	}
}
