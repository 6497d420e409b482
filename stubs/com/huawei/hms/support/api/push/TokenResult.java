// Stand-in for the Huawei HMS push SDK (outside service, not served): a token request's result.
package com.huawei.hms.support.api.push;

public class TokenResult {
}
