package com.quarera.ezpayment.login;

/**
 * 基础请求/响应类
 *
 * 所有 API 请求与响应的基类。
 * 封装了 JsonObject，并提供 ErrorCode / ErrorDesc / Status 的快捷访问。
 * 所有具体的 Request / Response 类都继承自此类, 或直接使用此类。
 */
public class ApiResponse extends ConfigHelper {
    /** 底层 JSON 数据对象 */
    public JsonObject json = new JsonObject();

    /**
     * 获取错误码
     *
     * @return ErrorCode 值
     */
    public String getErrorCode() {
        return getString(json, "ErrorCode");
    }

    /**
     * 获取错误描述
     *
     * @return ErrorDesc 值
     */
    public String getErrorDesc() {
        return getString(json, "ErrorDesc");
    }

    /**
     * 获取状态标识
     *
     * @return Status 值
     */
    public String getStatus() {
        return getString(json, "Status");
    }

    /**
     * 判断请求是否成功
     *
     * 成功条件: Status == "" 或 Status == ""
     *
     * @return true 成功, false 失败
     */
    public boolean isSuccess() {
        String status = getStatus();
        if (status == null) {
            return false;
        }
        return "".equals(status) || "".equals(status);
    }

    public void setErrorCode(String errorCode) {
        if (errorCode == null) {
            return;
        }

        json.put("ErrorCode", errorCode);
    }

    public void setErrorDesc(String errorDesc) {
        if (errorDesc == null) {
            return;
        }

        json.put("ErrorDesc", errorDesc);
    }

    public void setStatus(String status) {
        if (status == null) {
            return;
        }

        json.put("Status", status);
    }
}
