/*
 * Holds shared integer codes and string keys. These are the BAPI_ codes of the BrowserAPICall
 * group, the WAPI_ codes of the WebApiCall group, the AppCall_ codes, the tab tags and the common
 * flag keys.
 */
package com.ralvavia.ephsp.common;

public class MyEnums {
	/**
	 * BrowserAPICall的枚举值
	 */
	public static final int BAPI_SaveUserInfo=1;//保存用户信息
	/**
	 * BAPI_ values are unique within this group but not consecutive, because several numbers
	 * between 20 and 30 are skipped. Code that checks them must list each value explicitly.
	 */
	public static final int BAPI_SetLangage =2;//设置语言 
	public static final int BAPI_SaveActivityContent =3;//保存作业答案 
	public static final int BAPI_DownloadAContentFiles =4;//下载作业文件 
	public static final int BAPI_GetPhotoFromPhotoGallery =5;//从相册取得图片 
	public static final int BAPI_GetPhotoFromCamera =6;//从摄影头上取得图片
	public static final int BAPI_Record =7;//开始录音 
	public static final int BAPI_StopRecord =8;//停止录音 
	public static final int BAPI_DeleteFiles =9;//删除本地文件 
	public static final int BAPI_CheckAContent =10;//检查活动内容 
	public static final int BAPI_UploadAContentFiles =11;//上传作业文件 
	public static final int BAPI_UploadAContent =12;//上传本机作业结果到服务器   
	public static final int BAPI_PlayAudio =13;//播放音频 
	public static final int BAPI_PauseAudio =14;//暂停音频 
	public static final int BAPI_StopAudio =15;//停止音频 
	public static final int BAPI_GetBrowserInfo =16;//获取浏览器信息
	public static final int BAPI_ScanQRCodeLogin =17;//扫描二维码登录
	public static final int BAPI_RemoveAContentFiles =18;//清除作业答案文件
	public static final int BAPI_EditActivityResourcePhoto =19;//编辑活动资源图片
	public static final int BAPI_UserLogout =20;//用户注销
	
	public static final int BAPI_NetWorkisconnected =22;//检查网络状态
	public static final int BAPI_OpenRecordMenu =25;//打开录音菜单
	
	public static final int BAPI_Captrue =26;//调用摄像头
	
	public static final int BAPI_OtherAppCallRetunPage =28;//其他APP调用返回页面
	
	public static final int BAPI_ReadContentBgXMLData=30;//读取内容背景XML数据
	
	/**
	 * WebApiCall 枚举
	 */
	public static final int WAPI_PageInit=1;//页面初始化
	/**
	 * WAPI_ and AppCall_ codes also start from 1 and overlap BAPI_ values, so a code only has
	 * meaning together with its group.
	 */
	public static final int WAPI_HandleAppCall=2;//处理其他APP传来的内容
	/**
	 * Each string key's value equals its constant's name. Changing a literal changes the key
	 * everywhere it is used, while the Java name stays the same.
	 */
	public static final String Tag_Home="Tag_Home"; //HOME标签
	public static final String Tag_Login="Tag_Login"; //Login标签
	public static final String Tag_Settings="Tag_Settings"; //设置标签
	public static final int AppCall_ClickActivityName=1;//APP Call 点击活动名称
	public static final int AppCall_ClickNotDistribute=2;//APP Call 点击Not distribute 
	public static final int AppCall_ClickGoOn=3;//APP Call 点击进行中 
	public static final int AppCall_ClickEnd=4;//APP Call 点击End 
	public static final int AppCall_ClickNew=5;//APP Call 点击新着 
	public static final int AppCall_ClickShare=6;//APP Call 点击共有
	public static final String Common_IFRefurbish="Common_IFRefurbish";//判断是否刷新 
	public static final String Common_ISCheckLogin="Common_ISCheckLogin";//判断是否检查登录
	public static final String Common_ShowIndex="Common_ShowIndex";//显示Index
	public static final String SetPassword_ISAutoPassword="SetPassword_ISAutoPassword";//判断密码自动是否设定过了

}
