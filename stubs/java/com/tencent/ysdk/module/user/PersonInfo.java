// Stand-in for YSDK's person info (sign-in service, not rebuilt here).
package com.tencent.ysdk.module.user;

public class PersonInfo {
    public String nickName;
    public String openId;
    public String userId;
    public String gender;
    public String pictureSmall;
    public String pictureMiddle;
    public String pictureLarge;
    public String city;
    public String country;
}
