package ischool.dsa.utility;

/**
 * 在 ISCHOOL-DSA 中定義了四種型別的 SecurityToken。
 */
enum SecurityTokenType {
	Basic,
	Session,
	Enhanced,
	Passport
}
