// Stand-in for the login/pay SDK's BRSdkRole (sign-in and billing are not rebuilt here): holds a role event's fields.
package com.brsdk.android.bean;

/**
 * Each setter stores one value as given and returns this for chaining; level, balance, power and
 * creation time are kept as strings, while event and gender use the nested enums.
 */
public class BRSdkRole {
    public enum Event { unknown, online, create, levelUp, offline }

    public enum Gender { unknown, male, female }

    public String roleId;
    public String roleName;
    public String roleLevel;
    public String serverId;
    public String serverName;
    public String balance;
    public String createTime;
    public String partyId;
    public String partyName;
    public String vipLevel;
    public String rolePower;
    public Event roleEvent;
    public String reincarnation;
    public String profession;
    public Gender gender;

    public BRSdkRole setRoleId(String roleId) { this.roleId = roleId; return this; }

    public BRSdkRole setRoleName(String roleName) { this.roleName = roleName; return this; }

    public BRSdkRole setRoleLevel(String roleLevel) { this.roleLevel = roleLevel; return this; }

    public BRSdkRole setServerId(String serverId) { this.serverId = serverId; return this; }

    public BRSdkRole setServerName(String serverName) { this.serverName = serverName; return this; }

    public BRSdkRole setBalance(String balance) { this.balance = balance; return this; }

    public BRSdkRole setCreateTime(String createTime) { this.createTime = createTime; return this; }

    public BRSdkRole setPartyId(String partyId) { this.partyId = partyId; return this; }

    public BRSdkRole setPartyName(String partyName) { this.partyName = partyName; return this; }

    public BRSdkRole setVipLevel(String vipLevel) { this.vipLevel = vipLevel; return this; }

    public BRSdkRole setRolePower(String rolePower) { this.rolePower = rolePower; return this; }

    public BRSdkRole setRoleEvent(Event roleEvent) { this.roleEvent = roleEvent; return this; }

    public BRSdkRole setReincarnation(String reincarnation) { this.reincarnation = reincarnation; return this; }

    public BRSdkRole setProfession(String profession) { this.profession = profession; return this; }

    public BRSdkRole setGender(Gender gender) { this.gender = gender; return this; }
}
