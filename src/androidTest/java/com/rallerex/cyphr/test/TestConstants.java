/*
 * Shared account fixtures for instrumentation tests: user names, server account ids and passwords
 * for a primary and a second account, a multi-device pair and a single-device account, plus a
 * spare user name and an auto-response address.
 */
package com.rallerex.cyphr.test;

public interface TestConstants {

	/**
	 * Same user name and account id as the values written into the test user in
	 * OperationTests.createTestUser.
	 */
	public static final String JUNIT_USER_NAME = "member.one@mail.example";
	public static final String JUNIT_ACCOUNT_ID = "8f473cdc8ae511e4991256fa9c83d793";
	public static final String JUNIT_PASSWORD = "<junit-password>";
	/**
	 * Each pass-phrase constant aliases the password of its account, so key decryption with these
	 * fixtures uses the login password string.
	 */
	public static final String JUNIT_PASS_PHRASE = JUNIT_PASSWORD;
	
	public static final String JUNIT_USER_NAME2 = "member.two@mail.example";
	public static final String JUNIT_ACCOUNT_ID2 = "8d31e7ca4e5a11e4b8e156fa9c83d793";
	public static final String JUNIT_PASSWORD2 = "<junit-password-2>";
	
	public static final String MULTIDEV_USER_NAME = "member.three@mail.example";
	public static final String MULTIDEV_ACCOUNT_ID = "7aac689e8fa711e483e87aedc2c20754";
	public static final String MULTIDEV_PASSWORD = "<multidev-password>";
	public static final String MULTIDEV_PASS_PHRASE = MULTIDEV_PASSWORD;
	public static final String MULTIDEV2_USER_NAME = "member.four@mail.example";
	public static final String MULTIDEV2_ACCOUNT_ID = "17151cd6a0a511e4812a0242ac11000a";
	public static final String MULTIDEV2_PASSWORD = "<multidev2-password>";
	public static final String MULTIDEV2_PASS_PHRASE = MULTIDEV2_PASSWORD;

	public static final String SINGLEDEV_USER_NAME = "member.five@mail.example";
	public static final String SINGLEDEV_ACCOUNT_ID = "6ba5ec4a927b11e4bfcc7aedc2c20754";
	public static final String SINGLEDEV_PASSWORD = "<singledev-password>";
	public static final String SINGLEDEV_PASS_PHRASE = SINGLEDEV_PASSWORD;
	
	public static final String TEST_USER2 = "member.six@mail.example";

	public static final String CYPHER_AUTO_RESPONSE_EMAIL = "echo.bot@mail.example";


}
