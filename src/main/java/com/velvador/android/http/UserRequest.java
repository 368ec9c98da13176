/*
 * Sends account, feedback, history, update and config calls to the server and returns each reply
 * as a ResultBlockDTO. Most public methods hand their SecurityDTO to doRequest, which POSTs it as
 * JSON. The forgot-password call sends a GET with the username, and the token check posts its own
 * flat JSON built from secField. Each path parses the reply with fastjson and replaces an empty
 * reply with an envelope carrying only HttpUtils.NETWORK_ERROR.
 */
package com.velvador.android.http;

import com.alibaba.fastjson.JSON;
import com.velvador.android.dto.ResultBlockDTO;
import com.velvador.android.dto.SecurityDTO;
import com.velvador.android.utils.HttpUtils;
import com.velvador.android.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class UserRequest {
	
	//注册
	private static String ANDROID_2_REGISTER = HttpUtils.HOST+"/rest/register.do";
	//登录
	private static String ANDROID_2_LOGIN = HttpUtils.HOST+"/rest/login.do";
	//新增使用历史
	private static String ANDROID_2_ADD_HISTORY = HttpUtils.HOST+"/rest/addhistory.do";

	//增加反馈
	private static String ANDROID_2_ADD_FEEDBACK = HttpUtils.HOST+"/rest/addfeedback.do";
	//向管理员提供回答
	private static String ANDROID_2_ADD_ANSWER = HttpUtils.HOST+"/rest/answer2manager.do";
	//我的反馈列表
	private static String ANDROID_2_MY_FEEDBACKS = HttpUtils.HOST+"/rest/myfeedbacks.do";
	//检查软件升级
	private static String ANDROID_2_UPDATE = HttpUtils.HOST+"/rest/checkupdate.do";
	//修改邮箱
	private static String ANDROID_2_CHG_EMAIL = HttpUtils.HOST+"/rest/changeemail.do";
	//忘记密码时,向服务器发送验证邮件
	private static String ANDROID_2_FORGET_PASS = HttpUtils.HOST1+"/rest/lunchchangepasswdv1.do";
	//检测token是否有效 然后更改密码
	private static String ANDROID_2_CHECK_PASS_TOKEN = HttpUtils.HOST+"/rest/changepasswd.do";
	//修改密码
	private static String ANDROID_2_CHG_PASS = HttpUtils.HOST+"/rest/modifypassword.do";
	//获得全局配置
	private static String ANDROID_4_CONFIGS = HttpUtils.HOST+"/rest/getconfig.do";

	
	/**
	 * Sends the three SecurityDTO fields as GET query parameters; each field's toString() is
	 * called, so a null field throws NullPointerException before any request goes out.
	 */
	private static ResultBlockDTO doGet(String url, SecurityDTO securityDTO){
		Map<String, String> params = new HashMap<String, String>();
		params.put("secField", securityDTO.getSecField().toString());
		params.put("infoField", securityDTO.getInfoField().toString());
		params.put("otherField", securityDTO.getOtherField().toString());
		
		String requestResult = HttpUtils.getRequest(url, params);
		
		ResultBlockDTO resultBlockDTO;
		// An empty or missing body counts as a network failure: instead of null, the caller gets a
		// fresh envelope whose status is NETWORK_ERROR and whose other fields stay null.
		if(StringUtils.hasText(requestResult))
			resultBlockDTO = JSON.parseObject(requestResult, ResultBlockDTO.class);
		else{
			resultBlockDTO = new ResultBlockDTO();
			resultBlockDTO.setStatus(HttpUtils.NETWORK_ERROR);
		}
		
		return resultBlockDTO;
	}
	
	private static ResultBlockDTO doRequest(String url, SecurityDTO securityDTO){
		// fastjson turns the whole SecurityDTO into one JSON object with secField, infoField and
		// otherField properties, which is posted as the body.
		String requestResult = HttpUtils.postRequest(url,JSON.toJSON(securityDTO).toString());
		
		ResultBlockDTO resultBlockDTO;
		// Same fallback as doGet, so callers should check status before reading resultDTO.
		if(StringUtils.hasText(requestResult))
			resultBlockDTO = JSON.parseObject(requestResult, ResultBlockDTO.class);
		else{
			resultBlockDTO = new ResultBlockDTO();
			resultBlockDTO.setStatus(HttpUtils.NETWORK_ERROR);
		}
		
		return resultBlockDTO;
	}
	
	/**
	 * Like the other one-line wrappers, this passes the DTO unchanged to doRequest; only the
	 * endpoint differs.
	 */
	public static ResultBlockDTO request4AddHistory(SecurityDTO securityDTO){
		return doRequest(ANDROID_2_ADD_HISTORY, securityDTO);
	}
	
	public static ResultBlockDTO request4Answer(SecurityDTO securityDTO){
		return doRequest(ANDROID_2_ADD_ANSWER, securityDTO);
	}
	
	public static ResultBlockDTO request4CheckUpdate(SecurityDTO securityDTO){
		return doRequest(ANDROID_2_UPDATE, securityDTO);
	}
	
	public static ResultBlockDTO request4ChgEmail(SecurityDTO securityDTO){
		return doRequest(ANDROID_2_CHG_EMAIL, securityDTO);
	}
	
	public static ResultBlockDTO request4ChgPass(SecurityDTO securityDTO){
		return doRequest(ANDROID_2_CHG_PASS, securityDTO);
	}
	
	public static ResultBlockDTO request4ChkToken8ModifyPass(SecurityDTO securityDTO){
		// secField must hold username, token and new password joined by ",,"; for example,
		// "user1,,t9,,pw2" splits into three entries. Fewer than three parts throws
		// ArrayIndexOutOfBoundsException, and infoField and otherField are ignored.
		String[] strs = securityDTO.getSecField().toString().split(",,");
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", strs[0]);
		params.put("token", strs[1]);
		params.put("newPassword", strs[2]);
		
		// Unlike doRequest, the body is a flat JSON object with username, token and newPassword
		// keys.
		String requestResult = HttpUtils.postRequest(ANDROID_2_CHECK_PASS_TOKEN, JSON.toJSONString(params));
		
		ResultBlockDTO resultBlockDTO;
		if(StringUtils.hasText(requestResult))
			resultBlockDTO = JSON.parseObject(requestResult, ResultBlockDTO.class);
		else{
			resultBlockDTO = new ResultBlockDTO();
			resultBlockDTO.setStatus(HttpUtils.NETWORK_ERROR);
		}
		return resultBlockDTO;
	}
	
	public static ResultBlockDTO request4Configs(SecurityDTO securityDTO){
		return doRequest(ANDROID_4_CONFIGS, securityDTO);
	}
	
	public static ResultBlockDTO request4Feedback(SecurityDTO securityDTO){
		return doRequest(ANDROID_2_ADD_FEEDBACK, securityDTO);
	}
	
	public static ResultBlockDTO request4ForgetPassToken(SecurityDTO securityDTO){
		// Only secField is used, as the username; it goes as a GET query parameter to the
		// HOST1-based endpoint rather than HOST.
		String userName = securityDTO.getSecField().toString();
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", userName);
		
		String requestResult = HttpUtils.getRequest(ANDROID_2_FORGET_PASS, params);
		
		ResultBlockDTO resultBlockDTO;
		if(StringUtils.hasText(requestResult))
			resultBlockDTO = JSON.parseObject(requestResult, ResultBlockDTO.class);
		else{
			resultBlockDTO = new ResultBlockDTO();
			resultBlockDTO.setStatus(HttpUtils.NETWORK_ERROR);
		}
		
		return resultBlockDTO;
	}
	
	public static ResultBlockDTO request4Login(SecurityDTO securityDTO){
		return doRequest(ANDROID_2_LOGIN, securityDTO);
	}
	
	public static ResultBlockDTO request4MyFeedbacks(SecurityDTO securityDTO){
		return doRequest(ANDROID_2_MY_FEEDBACKS, securityDTO);
	}
	
	public static ResultBlockDTO request4Register(SecurityDTO securityDTO){
		return doRequest(ANDROID_2_REGISTER, securityDTO);
	}
}
