package com.mobile.group.book.http;

import android.os.Bundle;

import com.mobile.group.book.ott.types.Message;
import com.mobile.group.book.search.utils.StringUtils;
import com.mobile.group.book.utils.TimeUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;

public class ParamUtils {
    
    public static final String NEWS_PAGE_SIZE = "10";
    
    /**
     * 获得手机验证码 参数
     * @param phone 手机号
     * @param deviceId
     * @return
     */
    public static Bundle getSMSCode(String phone, String deviceId) {
        Bundle bundle = new Bundle();
        bundle.putString("userTel", phone);
        bundle.putString("deviceId", deviceId);
        return bundle;
    }

    /**
     * 登录验证 参数
     * @param phone 手机号
     * @param deviceId 设备id
     * @param smsCode 短信验证码
     * @param isManualLogin 是否手动登录
     * @return
     */
    public static Bundle login(String phone, String deviceId, String smsCode, int isManualLogin) {
        Bundle bundle = new Bundle();
        bundle.putString("userTel", phone);
        bundle.putString("deviceId", deviceId);
        bundle.putString("isManualLogin", ""+isManualLogin);
        String nonce = getNonce();
        bundle.putString("nonce", nonce);
        String totalStr = "" + phone + deviceId + nonce + smsCode;
        String credentials = hashKey(totalStr);
        bundle.putString("credentials", credentials);
        return bundle;
    }

    /**
     * 握手 参数
     * @param terminal_id 终端id
     * @param device_id 用户id
     * @param access_token 通信Key
     * @return
     */
    public static Bundle handShake(String terminal_id, String device_id, String access_token, String client_version, String first) {
        Bundle bundle = new Bundle();
        bundle.putString("terminal_id", terminal_id);
        bundle.putString("device_id", device_id);
        bundle.putString("access_token", access_token);
        bundle.putString("device_type", "android");
        bundle.putString("client_version", client_version);
        bundle.putString("first", first);
        return bundle;
    }

    /**
     * 获得terminalId的所属地区 参数
     * @param terminalId 终端id
     * @param timestamp 时间戳
     * @return
     */
    public static Bundle getTerminalIdArea(String terminalId, String timestamp) {
        Bundle bundle = new Bundle();
        bundle.putString("terminalId", terminalId);
        bundle.putString("timestamp", timestamp);
        bundle.putString("sign", hashKey(HttpInterface.GETTERMINALIDAREA.getInterfaceName() + timestamp
                + "SIGN_SALT_PLACEHOLDER"));
        return bundle;
    }

    /**
     * IMS验证 参数
     * @param userToken token标记
     * @param timestamp 时间戳
     * @param terminalId 终端Id
     * @return
     */
    public static Bundle imsCheck(String userToken, String timestamp, String terminalId) {
        Bundle bundle = new Bundle();
        bundle.putString("userToken", userToken);
        bundle.putString("terminalId", terminalId);
        bundle.putString("timestamp", timestamp);
        bundle.putString("sign", hashKey(HttpInterface.IMSCHECK.getInterfaceName() + timestamp + "SIGN_SALT_PLACEHOLDER"));
        return bundle;
    }

    /**
     * 获得联系人群信息 参数
     * @param userToken token标记
     * @param timestamp 时间戳
     * @param xmlTime xml更新时间
     * @return
     */
    public static Bundle groupTransfer(String userToken, String timestamp, String xmlTime) {
        Bundle bundle = new Bundle();
        bundle.putString("userToken", userToken);
        bundle.putString("timestamp", timestamp);
        bundle.putString("xmlTime", xmlTime);
        bundle.putString("sign", hashKey(HttpInterface.GROUPTRANSFER.getInterfaceName() + timestamp + "SIGN_SALT_PLACEHOLDER"));
        return bundle;
    }

    /**
     * 获得组织成员信息 参数
     * @param userToken token标记
     * @param timestamp 时间戳
     * @param groupId 群Id
     * @param data 当前所有人信息的时间戳
     * @return
     */
    public static Bundle dataTransfer(String userToken, String timestamp, String groupId, String data) {
        Bundle bundle = new Bundle();
        bundle.putString("userToken", userToken);
        bundle.putString("timestamp", timestamp);
        bundle.putString("groupId", groupId);
        bundle.putString("data", data);
        bundle.putString("sign", hashKey(HttpInterface.DATATRANSFER.getInterfaceName() + timestamp + "SIGN_SALT_PLACEHOLDER"));
        return bundle;
    }

    /**
     * 获得组织成员信息 参数
     * @param userToken token标记
     * @param timestamp 时间戳
     * @param groupId 群Id
     * @param data 当前所有人信息的时间戳
     * @return
     */
    public static Bundle logoTransfer(String userToken, String timestamp, String groupId, String data) {
        Bundle bundle = new Bundle();
        bundle.putString("userToken", userToken);
        bundle.putString("timestamp", timestamp);
        bundle.putString("groupId", groupId);
        bundle.putString("data", data);
        bundle.putString("sign", hashKey(HttpInterface.LOGOTRANSFER.getInterfaceName() + timestamp + "SIGN_SALT_PLACEHOLDER"));
        return bundle;
    }

    /**
     * 新闻列表 参数
     * @param userToken token标记
     * @param timestamp 时间戳
     * @return
     */
    public static Bundle newGroupList(String userToken, String timestamp) {
        Bundle bundle = new Bundle();
        bundle.putString("userToken", userToken);
        bundle.putString("timestamp", timestamp);
        bundle.putString("sign", hashKey(HttpInterface.NEWGROUPLIST.getInterfaceName() + timestamp + "SIGN_SALT_PLACEHOLDER"));
        return bundle;
    }

    /**
     * 新闻列表 参数
     * @param userToken token标记
     * @param timestamp 时间戳
     * @return
     */
    public static HashMap<String, String> newsGroupList(String userToken, String timestamp) {
        HashMap<String, String> bundle = new HashMap<String, String>();
        bundle.put("userToken", userToken);
        bundle.put("timestamp", timestamp);
        bundle.put("sign", hashKey(HttpInterface.NEWGROUPLIST.getInterfaceName() + timestamp + "SIGN_SALT_PLACEHOLDER"));
        return bundle;
    }

    /**
     * 新闻列表 参数
     * @param userToken token标记
     * @param timestamp 时间戳
     * @param newsTime 新闻时间
     * @param newGroupId 群id
     * @return
     */
    public static Bundle newList(String userToken, String timestamp, String newsTime, String newGroupId) {
        Bundle bundle = new Bundle();
        bundle.putString("userToken", userToken);
        bundle.putString("timestamp", timestamp);
        bundle.putString("src", "1");
        bundle.putString("Newstime", newsTime);
        bundle.putString("pageSize", NEWS_PAGE_SIZE);
        bundle.putString("newGroupId", newGroupId);
        bundle.putString("sign", hashKey(HttpInterface.NEWLIST.getInterfaceName() + timestamp + "SIGN_SALT_PLACEHOLDER"));
        return bundle;
    }

    /**
     * 新闻列表 参数
     * @param userToken token标记
     * @param timestamp 时间戳
     * @param newGroupId 群id
     * @return
     */
    public static HashMap<String, String> newsList(String userToken, String timestamp, 
            String newGroupId) {
        HashMap<String, String> bundle = new HashMap<String, String>();
        bundle.put("userToken", userToken);
        bundle.put("timestamp", timestamp);
        bundle.put("src", "1");
        bundle.put("Newstime", timestamp);
        bundle.put("pageSize", NEWS_PAGE_SIZE);
        bundle.put("newGroupId", newGroupId);
        bundle.put("sign", hashKey(HttpInterface.NEWLIST.getInterfaceName() + timestamp + "SIGN_SALT_PLACEHOLDER"));
        return bundle;
    }

    /**
     * 单条新闻资讯 参数
     * @param userToken token标记
     * @param timestamp 时间戳
     * @param newsId 新闻id
     * @return
     */
    public static Bundle oneNews(String userToken, String timestamp, String newsId) {
        Bundle bundle = new Bundle();
        bundle.putString("userToken", userToken);
        bundle.putString("timestamp", timestamp);
        bundle.putString("Newsid", newsId);
        bundle.putString("sign", hashKey(HttpInterface.ONENEW.getInterfaceName() + timestamp + "SIGN_SALT_PLACEHOLDER"));
        return bundle;
    }

    /**
     * 获得最新App版本 参数
     * @param versionCode 版本code
     * @return
     */
    public static Bundle check_update(String versionCode) {
        Bundle bundle = new Bundle();
        bundle.putString("version_code", versionCode);
        bundle.putString("client", "android");
        return bundle;
    }

    /**
     * 用户信息更新 参数
     * @param userToken token标记
     * @param timestamp 时间戳
     * @param userId 用户Id
     * @param ecId ec号
     * @param gender 性别
     * @param email 邮箱
     * @param name 昵称
     * @param phone1 固定电话
     * @param phone2 手机号
     * @param phone3 传真
     * @param phone4 备用号
     * @param duty 职位
     * @return
     */
    public static Bundle updateUserInfo(String userToken, String timestamp, String userId,
            String ecId, String gender, String email, String name,
            String phone1, String phone2, String phone3, String phone4, String duty) {
        Bundle bundle = new Bundle();
        bundle.putString("userToken", userToken);
        bundle.putString("timestamp", timestamp);
        bundle.putString("ecId", ecId);
        bundle.putString("userId", userId);
        bundle.putString("EMAIL", email);
        bundle.putString("NAME", name);
        bundle.putString("PHONE1", phone1);
        bundle.putString("PHONE2", phone2);
        bundle.putString("PHONE3", phone3);
        bundle.putString("PHONE4", phone4);
        bundle.putString("Gender", gender);
        bundle.putString("duty", duty);
        bundle.putString("sign", hashKey(HttpInterface.UPDATEUSERINFO.getInterfaceName() 
                + timestamp + "SIGN_SALT_PLACEHOLDER"));
        return bundle;
    }

    /**
     * 生成认证串：参数按"key=value"排序拼接，去掉"="后与接口名、时间戳、密钥一起做MD5签名
     */
    public static String getAuthentication(HttpInterface httpInterface, Bundle param, String timeStamp) {
        String interfacename = httpInterface.getInterfaceName();
        
        ArrayList<String> list = new ArrayList<String>();
        for (String key : param.keySet()) {
            StringBuffer sb = new StringBuffer();
            sb.append(key);
            sb.append("=");
            sb.append(param.get(key));
            list.add(sb.toString());
        }
        Collections.sort(list);
        StringBuffer stringbuffer = new StringBuffer();
        for (String temp : list) {
            stringbuffer.append(temp);
        }
        String paramStr = stringbuffer.toString().replace("=", "");
        
        String totalStr = interfacename + timeStamp + paramStr + "AUTH_KEY_PLACEHOLDER";
        
        String sign = hashKey(totalStr);

        return "timestamp=" + timeStamp + ";sign=" + sign + ";";
    }

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1)
                sb.append('0');
            sb.append(hex);
        }
        return sb.toString();
    }

    public static String hashKey(String key) {
        String cacheKey;
        try {
            final MessageDigest mDigest = MessageDigest.getInstance("MD5");

            mDigest.update(key.getBytes());

            cacheKey = bytesToHexString(mDigest.digest());

        } catch (NoSuchAlgorithmException e) {
            cacheKey = String.valueOf(key.hashCode());
        }
        return cacheKey.toUpperCase(Locale.CHINA);
    }

    public static String getNonce() {
        Random random = new Random();
        int nonce = random.nextInt(89999) + 10000;
        return "" + nonce;
    }
    
    /**
     * 用户信息 参数
     * @param terminal_id 终端id
     * @param access_token 通信token
     * @param users 用户id集合
     * @return
     */
    public static Bundle userInfo(String terminal_id, String access_token, String users) {
        Bundle bundle = new Bundle();
        bundle.putString("terminal_id", terminal_id);
        bundle.putString("access_token", access_token);
        bundle.putString("users", users.replaceAll(" ", ""));
        return bundle;
    }

    /**
     * 群组创建 参数
     * @param terminal_id 终端id
     * @param access_token 通信Token
     * @param name 群组名称
     * @param avatar_url 群组logo
     * @param members 群组成员
     * @return
     */
    public static Bundle groupCreate(String terminal_id, String access_token, String name,
            String avatar_url, String members) {
        Bundle bundle = new Bundle();
        bundle.putString("terminal_id", terminal_id);
        bundle.putString("access_token", access_token);
        bundle.putString("name", name);
        bundle.putString("avatar_url", avatar_url);
        bundle.putString("members", members);
        return bundle;
    }
    
    /**
     * 群组信息获取 参数
     * @param terminal_id 终端id
     * @param access_token 认证Token
     * @param groups 群组id集合
     * @return
     */
    public static Bundle groupInfo(String terminal_id, String access_token, String groups) {
        Bundle bundle = new Bundle();
        bundle.putString("terminal_id", terminal_id);
        bundle.putString("access_token", access_token);
        bundle.putString("groups", groups);
        return bundle;
    }
    
    /**
     * 加入群组 参数
     * @param terminal_id 终端id
     * @param access_token 通信Token
     * @param access_key 群信息携带Key
     * @return
     */
    public static Bundle groupJoin(String terminal_id, String access_token, String access_key) {
        Bundle bundle = new Bundle();
        bundle.putString("terminal_id", terminal_id);
        bundle.putString("access_token", access_token);
        bundle.putString("access_key", access_key);
        return bundle;
    }
    
    /**
     * 踢出群组 参数
     * @param terminal_id 终端id
     * @param access_token 通信Token
     * @param group_id 群组id
     * @param users 加入过群的所有用户
     * @return
     */
    public static Bundle groupKick(String terminal_id, String access_token, String group_id,
            String users) {
        Bundle bundle = new Bundle();
        bundle.putString("terminal_id", terminal_id);
        bundle.putString("access_token", access_token);
        bundle.putString("group_id", group_id);
        bundle.putString("users", users);
        return bundle;
    }
    
    /**
     * 邀请群成员 参数
     * @param terminal_id 终端id
     * @param access_token 通信Token
     * @param group_id 群组id
     * @param users 加入过群的所有用户
     * @return
     */
    public static Bundle groupAdd(String terminal_id, String access_token, String group_id,
            String users) {
        Bundle bundle = new Bundle();
        bundle.putString("terminal_id", terminal_id);
        bundle.putString("access_token", access_token);
        bundle.putString("group_id", group_id);
        bundle.putString("users", users);
        return bundle;
    }
    
    /**
     * 主动退出群 参数
     * @param terminal_id 终端id
     * @param access_token 通信Token
     * @param group_id 群组id
     * @return
     */
    public static Bundle groupExit(String terminal_id, String access_token, String group_id) {
        Bundle bundle = new Bundle();
        bundle.putString("terminal_id", terminal_id);
        bundle.putString("access_token", access_token);
        bundle.putString("group_id", group_id);
        return bundle;
    }
    
    /**
     * 修改群资料 参数
     * @param terminal_id 终端id
     * @param access_token 通信Token
     * @param group_id 群组id
     * @return
     */
    public static Bundle groupEdit(String terminal_id, String access_token, String group_id,
            String avatar_url, String name) {
        Bundle bundle = new Bundle();
        bundle.putString("terminal_id", terminal_id);
        bundle.putString("access_token", access_token);
        bundle.putString("group_id", group_id);
        if (!StringUtils.isEmpty(avatar_url)) {
            bundle.putString("avatar_url", avatar_url);
        }
        if (!StringUtils.isEmpty(name)) {
            bundle.putString("name", name);
        }
        return bundle;
    }
    
    /**
     * 免打扰开关 参数
     * @param terminal_id 终端id
     * @param access_token 通信Token
     * @param group_id 群组id
     * @param method 免打扰状态字段
     * @return
     */
    public static Bundle groupNotifySwitch(String terminal_id, String access_token,
            String group_id, String method) {
        Bundle bundle = new Bundle();
        bundle.putString("terminal_id", terminal_id);
        bundle.putString("access_token", access_token);
        bundle.putString("group_id", group_id);
        bundle.putString("method", method);
        return bundle;
    }
    
    /**
     * 发送消息 参数
     * @param message 消息对象
     * @param access_token 通信Token
     * @return
     */
    public static Bundle chatSend(Message message, String access_token) {
        Bundle bundle = new Bundle();
        bundle.putString("terminal_id", message.getTerminalId());
        bundle.putString("access_token", access_token);
        bundle.putString("group_id", message.getGroupId());
        bundle.putString("content", message.getContent());
        bundle.putString("msg_type", message.getMsgType());
        return bundle;
    }
    
    /**
     * 发送私聊消息 参数
     * @param message 消息对象
     * @param access_token 通信Token
     * @return
     */
    public static Bundle chatSendPrivate(Message message, String access_token) {
        Bundle bundle = new Bundle();
        bundle.putString("terminal_id", message.getTerminalId());
        bundle.putString("access_token", access_token);
        bundle.putString("to_terminal_id", message.getGroupId());
        bundle.putString("content", message.getContent());
        bundle.putString("msg_type", message.getMsgType());
        return bundle;
    }
    
    /**
     * 获取历史消息 参数
     * @param terminal_id
     * @param access_token
     * @param group_id
     * @param limit
     * @param gm_id
     * @return
     */
    public static Bundle chatHistory(String terminal_id, String access_token, String group_id,
            String limit, String gm_id) {
        Bundle bundle = new Bundle();
        bundle.putString("terminal_id", terminal_id);
        bundle.putString("access_token", access_token);
        bundle.putString("group_id", group_id);
        bundle.putString("limit", limit);
        bundle.putString("gm_id", gm_id);
        return bundle;
    }
    
    /**
     * 删除历史消息 参数
     * @param terminal_id
     * @param access_token
     * @param group_id
     * @param gm_id
     * @return
     */
    public static Bundle chatDeleteHistory(String terminal_id, String access_token,
            String group_id, String gm_id) {
        Bundle bundle = new Bundle();
        bundle.putString("terminal_id", terminal_id);
        bundle.putString("access_token", access_token);
        bundle.putString("group_id", group_id);
        bundle.putString("gm_id", gm_id);
        return bundle;
    }
    
    /**
     * 解散群组 参数
     * @param terminal_id 终端id
     * @param access_token 通信Token
     * @param group_id 群组id
     * @return
     */
    public static Bundle groupDissolve(String terminal_id, String access_token, String group_id) {
        Bundle bundle = new Bundle();
        bundle.putString("terminal_id", terminal_id);
        bundle.putString("access_token", access_token);
        bundle.putString("group_id", group_id);
        return bundle;
    }

    /**
     * 临时通讯录 参数
     * @param userToken token标记
     * @param timestamp 时间戳
     * @param myTerminalId 终端ID
     * @param list
     * @return
     */
    public static Bundle translates(String userToken, String myTerminalId, JSONArray list,
            String timestamp) {
        Bundle bundle = new Bundle();
        bundle.putString("userToken", userToken);
        bundle.putString("myTerminalId", myTerminalId);
        bundle.putString("list", list.toString());
        bundle.putString("sign", hashKey(HttpInterface.TRANSLATES.getInterfaceName() 
                + timestamp + "SIGN_SALT_PLACEHOLDER"));
        return bundle;
    }
    
    /**
     * 用户组 参数
     * @param userToken token标记
     * @param timestamp 时间戳
     * @param myTerminalId 终端ID
     * @param list
     * @return
     */
    public static Bundle saveUserGroup(String userToken, String myTerminalId, String groupId,
            String groupName, String operType, JSONArray list, String timestamp) {
        Bundle bundle = new Bundle();
        bundle.putString("userToken", userToken);
        bundle.putString("myTerminalId", myTerminalId);
        bundle.putString("groupId", groupId);
        bundle.putString("groupName", groupName);
        bundle.putString("operType", operType);
        if (list != null) {
            bundle.putString("list", list.toString());
        } else {
            bundle.putString("list", new JSONArray().toString());
        }
        bundle.putString("timestamp", timestamp);
        bundle.putString("sign", hashKey(HttpInterface.SAVEUSERGROUP.getInterfaceName() 
                + timestamp + "SIGN_SALT_PLACEHOLDER"));
        return bundle;
    }

    public static Bundle queryUserGroup(String userToken, String myTerminalId, String timestamp) {
        Bundle bundle = new Bundle();
        bundle.putString("userToken", userToken);
        bundle.putString("myTerminalId", myTerminalId);
        bundle.putString("timestamp", timestamp);
        bundle.putString("sign", hashKey(HttpInterface.QUERYUSERGROUP.getInterfaceName() 
                + timestamp + "SIGN_SALT_PLACEHOLDER"));
        return bundle;
    }

    /**
     * 开机图片 参数
     * @param userToken token标记
     * @param ecId
     * @param imgId
     * @param timestamp 时间戳
     * @return
     */
    public static Bundle queryLoading(String userToken, String ecId, String imgId, String timestamp) {
        Bundle bundle = new Bundle();
        bundle.putString("userToken", userToken);
        if (ecId != null) {
            bundle.putString("ecId", ecId);
        }
        if (imgId != null) {
            bundle.putString("imgId", imgId);
        }
        bundle.putString("timestamp", timestamp);
        bundle.putString("sign", hashKey(HttpInterface.QUERYLOADING.getInterfaceName() 
                + timestamp + "SIGN_SALT_PLACEHOLDER"));
        return bundle;
    }
    
    public static Bundle saveVoipTime(String userToken, String terminalId, String startTime,
            String useMinute, String timestamp, String netType) {
        Bundle bundle = new Bundle();
        bundle.putString("userToken", userToken);
        bundle.putString("terminalId", terminalId);
        bundle.putString("startTime", startTime);
        bundle.putString("useMinute", useMinute);
        bundle.putString("timestamp", timestamp);
        bundle.putString("InteType", netType);
        bundle.putString("sign", hashKey(HttpInterface.SAVEVOIPTIME.getInterfaceName() 
                + timestamp + "SIGN_SALT_PLACEHOLDER"));
        return bundle;
    }

    /**
     * 获取VoIP时长 参数
     * @param userToken token标记
     * @param terminalId
     * @param timestamp
     * @return
     */
    public static Bundle getVoipTime(String userToken, String terminalId, String timestamp) {
        Bundle bundle = new Bundle();
        bundle.putString("userToken", userToken);
        bundle.putString("terminalId", terminalId);
        bundle.putString("timestamp", timestamp);
        bundle.putString("sign", hashKey(HttpInterface.GETVOIPTIME.getInterfaceName() 
                + timestamp + "SIGN_SALT_PLACEHOLDER"));
        return bundle;
    }

    /**
     * 保存照片 参数
     * @param userToken
     * @param userId
     * @param ecId
     * @param iStream
     * @param imgType
     * @param timestamp
     * @return
     */
    public static Bundle updateUserLogo(String userToken, String userId, String ecId,
            String iStream, String imgType, String timestamp) {
        Bundle bundle = new Bundle();
        bundle.putString("userToken", userToken);
        bundle.putString("userId", userId);
        bundle.putString("ecId", ecId);
        bundle.putString("iStream", iStream);
        bundle.putString("imgType", imgType);
        bundle.putString("timestamp", timestamp);
        bundle.putString("sign", hashKey(HttpInterface.UPDATEUSERLOGO.getInterfaceName() 
                + timestamp + "SIGN_SALT_PLACEHOLDER"));
        return bundle;
    }

    /**
     * 创建会议 参数
     * @param userToken token标识
     * @param userName 创建者用户名
     * @param title 会议标题
     * @param persons 相关人员ec号，分号相隔
     * @return
     */
    public static Bundle createMeeting(String userToken, String userName,  String title,
            String persons) {
        Bundle bundle = new Bundle();
        String timestamp = TimeUtils.getTimeStamp();
        bundle.putString("userToken", userToken);
        bundle.putString("userName", userName);
        bundle.putString("title", title);
        bundle.putString("persons", persons);
        bundle.putString("timestamp", timestamp);
        bundle.putString("sign", hashKey(HttpInterface.CREATEMEETING.getInterfaceName() 
                + timestamp + "SIGN_SALT_PLACEHOLDER"));
        return bundle;
    }
    
}
