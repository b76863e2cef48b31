package cn.talvizo.psychology.network.request;

import cn.talvizo.psychology.network.BaseResponse;

/**
 * Description : 注销账户
 */

public class UnsubscribeResponse extends BaseResponse {

}
