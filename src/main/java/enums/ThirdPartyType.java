/*
 * Four constants naming third-party services, with no further data.
 */
package enums;

public enum ThirdPartyType {
	BAIDU,
	QQ,
	RENREN,
	SINA
}
