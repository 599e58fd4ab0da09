/*
 * Sends seven POS operations to the server and turns the replies into typed response objects. Each
 * public operation builds its URL from the server address for the account index and passes the
 * request to ResponseFactory.invokeAndFill, which creates the response object, adds terminal data
 * to the request and calls sendWithRetry. sendWithRetry encrypts, signs and posts the request, and
 * parseResponse checks and decrypts the reply. Error codes 10 and 11 make RetryHandler log in
 * again and call sendWithRetry recursively with a higher count. Failures are reported through the
 * shared payment object's error code and a null result; network timeouts are thrown.
 */
package com.quarera.ezpayment.login;

import com.quarera.ezpayment.core.EZPayment;
import com.quarera.ezpayment.core.EZPaymentExceptions.EZPExceptionConfigError;
import com.quarera.ezpayment.core.EZPaymentExceptions.EZPExceptionDataPrepareFailed;
import com.quarera.ezpayment.core.EZPaymentExceptions.EZPExceptionNetworkTimeout;

import fennonix.objs.POSSDKCancelRequest;
import fennonix.objs.POSSDKCancelResponse;
import fennonix.objs.POSSDKQueryForexRequest;
import fennonix.objs.POSSDKQueryForexResponse;
import fennonix.objs.POSSDKQueryRefundableActionsRequest;
import fennonix.objs.POSSDKQueryRefundableActionsResponse;
import fennonix.objs.POSSDKQueryRequest;
import fennonix.objs.POSSDKQueryResponse;
import fennonix.objs.POSSDKRefundRequest;
import fennonix.objs.POSSDKRefundResponse;

import taldanor.objs.POSSDKPaymentRequest;
import taldanor.objs.POSSDKPaymentResponse;
import taldanor.objs.POSSDKQueryOrdersRequest;
import taldanor.objs.POSSDKQueryOrdersResponse;

import java.net.URLDecoder;
import java.util.Iterator;

/**
 * 网络通信中心
 *
 * 负责与服务器的 API 通信:
 * 1. Payment                -> /API/V1/Payment.ashx
 * 2. Query                  -> /API/V1/Query.ashx
 * 3. QueryForex             -> /API/V1/QueryForex.ashx
 * 4. QueryRefundableActions -> /API/V1/QueryRefundableActions.ashx
 * 5. QueryOrders            -> /API/V1/QueryOrders.ashx
 * 6. Cancel                 -> /API/V1/Cancel.ashx
 * 7. Refund                 -> /API/V1/Refund.ashx
 *
 * 安全协议:
 * 1. 请求 JSON -> urlEncodeData -> padToBlock -> SecureCodec.encrypt
 * 2. SecureData = 加密结果
 * 3. HashDigest = sha256Hex(SecureData + SessionID)
 * 4. 发送: data = {SecureData, HashDigest, SessionID}
 * 5. 响应解密:
 *    - URL 解码 -> 检查 ErrorCode / Status -> 校验 HashDigest -> SecureCodec.decrypt -> URL 解码 -> JSON 反序列化
 */
public final class PosSdkClient extends ConfigHelper {
    /**
     * Account settings taken from payment.accounts; they supply the terminal id, store ids, server
     * address and timeout for every request.
     */
    private ConfigManager settings;

    /** 持有 EZPayment 引用 */
    EZPayment payment;

    /**
     * Both fields come from ezPay, so a null argument fails here with a NullPointerException.
     */
    public PosSdkClient(EZPayment ezPay) {
        this.payment = ezPay;
        this.settings = ezPay.accounts;
    }

    /**
     * 添加终端信息 (TermID / SendDataTermID / StoreID)
     */
    private ApiResponse addTerminalInfo(ApiResponse data, int storeIndex)
            throws WrappedRuntimeException, EZPExceptionConfigError {
        // TermID and SendDataTermID get the same terminal id, which does not depend on the index;
        // only StoreID varies with storeIndex. The keys are written into data.json in place, so a
        // second call overwrites them.
        String termID = settings.getTerminalId();
        data.json.put("TermID", termID);
        data.json.put("SendDataTermID", termID);
        data.json.put("StoreID", settings.getStoreId(storeIndex));
        return data;
    }

    /**
     * 取消操作
     * API: /API/V1/Cancel.ashx
     */
    public final POSSDKCancelResponse cancel(POSSDKCancelRequest request, int storeIndex)
            throws EZPExceptionConfigError, EZPExceptionNetworkTimeout {
        ResponseFactory factory = new ResponseFactory();
        try {
            // Every endpoint method has this shape: reflection and wrapped errors set error code
            // 965002 on payment and return null, while config errors and network timeouts
            // propagate to the caller.
            String url = HttpRequester.getServerAddress(settings, storeIndex) + "/API/V1/Cancel.ashx";
            return (POSSDKCancelResponse) factory.invokeAndFill(request, POSSDKCancelResponse.class, url, storeIndex);
        } catch (WrappedRuntimeException e) {
            payment.setErrorCode(965002);
            return null;
        } catch (InstantiationException e1) {
            payment.setErrorCode(965002);
            return null;
        } catch (IllegalAccessException e2) {
            payment.setErrorCode(965002);
            return null;
        }
    }

    /**
     * 外汇查询
     * API: /API/V1/QueryForex.ashx
     */
    public final POSSDKQueryForexResponse queryForex(POSSDKQueryForexRequest request, int storeIndex)
            throws EZPExceptionConfigError, EZPExceptionNetworkTimeout {
        ResponseFactory factory = new ResponseFactory();
        try {
            // Same flow as cancel; only the path and response type differ.
            String url = HttpRequester.getServerAddress(settings, storeIndex) + "/API/V1/QueryForex.ashx";
            return (POSSDKQueryForexResponse) factory.invokeAndFill(request,
                    POSSDKQueryForexResponse.class, url, storeIndex);
        } catch (WrappedRuntimeException e) {
            payment.setErrorCode(965002);
            return null;
        } catch (InstantiationException e1) {
            payment.setErrorCode(965002);
            return null;
        } catch (IllegalAccessException e2) {
            payment.setErrorCode(965002);
            return null;
        }
    }

    /**
     * 查询可退款操作
     * API: /API/V1/QueryRefundableActions.ashx
     */
    public final POSSDKQueryRefundableActionsResponse queryRefundableActions(
            POSSDKQueryRefundableActionsRequest request, int storeIndex)
            throws EZPExceptionConfigError, EZPExceptionNetworkTimeout {
        ResponseFactory factory = new ResponseFactory();
        try {
            // Same flow as cancel; a null return means 965002 was recorded.
            String url = HttpRequester.getServerAddress(settings, storeIndex) + "/API/V1/QueryRefundableActions.ashx";
            return (POSSDKQueryRefundableActionsResponse) factory.invokeAndFill(request,
                    POSSDKQueryRefundableActionsResponse.class, url, storeIndex);
        } catch (WrappedRuntimeException e) {
            payment.setErrorCode(965002);
            return null;
        } catch (InstantiationException e1) {
            payment.setErrorCode(965002);
            return null;
        } catch (IllegalAccessException e2) {
            payment.setErrorCode(965002);
            return null;
        }
    }

    /**
     * 查询操作
     * API: /API/V1/Query.ashx
     */
    public final POSSDKQueryResponse query(POSSDKQueryRequest request, int storeIndex)
            throws EZPExceptionConfigError, EZPExceptionNetworkTimeout {
        ResponseFactory factory = new ResponseFactory();
        try {
            // Same flow as cancel; a response object whose json holds no decrypted data means the
            // send failed after the object was created.
            String url = HttpRequester.getServerAddress(settings, storeIndex) + "/API/V1/Query.ashx";
            return (POSSDKQueryResponse) factory.invokeAndFill(request, POSSDKQueryResponse.class, url, storeIndex);
        } catch (WrappedRuntimeException e) {
            payment.setErrorCode(965002);
            return null;
        } catch (InstantiationException e1) {
            payment.setErrorCode(965002);
            return null;
        } catch (IllegalAccessException e2) {
            payment.setErrorCode(965002);
            return null;
        }
    }

    /**
     * 退款操作
     * API: /API/V1/Refund.ashx
     */
    public final POSSDKRefundResponse refund(POSSDKRefundRequest request, int storeIndex)
            throws EZPExceptionConfigError, EZPExceptionNetworkTimeout {
        ResponseFactory factory = new ResponseFactory();
        try {
            // Same flow as cancel, against the refund path.
            String url = HttpRequester.getServerAddress(settings, storeIndex) + "/API/V1/Refund.ashx";
            return (POSSDKRefundResponse) factory.invokeAndFill(request, POSSDKRefundResponse.class, url, storeIndex);
        } catch (WrappedRuntimeException e) {
            payment.setErrorCode(965002);
            return null;
        } catch (InstantiationException e1) {
            payment.setErrorCode(965002);
            return null;
        } catch (IllegalAccessException e2) {
            payment.setErrorCode(965002);
            return null;
        }
    }

    /**
     * 支付操作
     * API: /API/V1/Payment.ashx
     *
     * 支付超时会触发自动取消逻辑:
     * 构造取消请求，尝试调用 cancel 以撤销超时支付
     *
     * 流程:
     * 1. 使用 ResponseFactory 发送支付请求并填充响应对象
     * 2. 捕获 EZPExceptionNetworkTimeout 异常
     * 3. 根据 orderNo 发送取消请求，最多尝试 2 次
     * 4. 取消成功即停止尝试；之后仍抛出超时异常
     */
    public final POSSDKPaymentResponse payment(POSSDKPaymentRequest request, int storeIndex)
            throws EZPExceptionConfigError, EZPExceptionNetworkTimeout {
        ResponseFactory factory = new ResponseFactory();
        try {
            // The address is looked up outside the inner try, so a config error here propagates
            // without any cancel attempt.
            String serverAddr = HttpRequester.getServerAddress(settings, storeIndex);
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(serverAddr);
            urlBuilder.append("/API/V1/Payment.ashx");
            String url = urlBuilder.toString();

            // Only a timeout from the payment send reaches the inner catch; it sends up to two
            // cancel requests for the same order number before rethrowing.
            try {
                return (POSSDKPaymentResponse) factory.invokeAndFill(request,
                        POSSDKPaymentResponse.class, url, storeIndex);
            } catch (EZPExceptionNetworkTimeout e) {
                // 支付超时 - 触发自动取消
                this.cancelAfterTimeout(request, storeIndex, 2);
                // The new exception has an empty message and none of the original detail; it
                // passes both outer catches and reaches the caller.
                throw new EZPExceptionNetworkTimeout("");
            }
        } catch (WrappedRuntimeException e) {
            payment.setErrorCode(965002);
            return null;
        } catch (InstantiationException e) {
            payment.setErrorCode(965002);
            return null;
        } catch (IllegalAccessException e) {
            payment.setErrorCode(965002);
            return null;
        }
    }

    /**
     * 支付超时后自动取消
     * 最多尝试 retryCount 次发送取消请求
     */
    private void cancelAfterTimeout(POSSDKPaymentRequest payRequest, int storeIndex, int retryCount) {
        // Counts down from retryCount, so 2 gives at most two cancel calls and zero or less gives
        // none. Each failed cancel may already have set 965002 on payment.
        for (int i = retryCount; i > 0; i--) {
            try {
                // A fresh request carrying only the payment's order number is built for each
                // attempt.
                POSSDKCancelRequest cancelReq = new POSSDKCancelRequest();
                cancelReq.setOrderNo(payRequest.getOrderNo());
                POSSDKCancelResponse cancelResp = this.cancel(cancelReq, storeIndex);
                // A null response or a non-success status counts as failure and moves on to the
                // next attempt.
                if (cancelResp != null && cancelResp.isSuccess()) {
                    return; // 取消成功，无需继续重试
                }
            } catch (EZPExceptionConfigError e) {
                // Ignore config errors during cancellation
                e.printStackTrace();
            } catch (EZPExceptionNetworkTimeout e) {
                // Ignore network errors during cancellation
                e.printStackTrace();
            }
        }
    }

    /**
     * 查询订单列表
     * API: /API/V1/QueryOrders.ashx
     */
    public final POSSDKQueryOrdersResponse queryOrders(POSSDKQueryOrdersRequest request, int storeIndex)
            throws EZPExceptionConfigError, EZPExceptionNetworkTimeout {
        ResponseFactory factory = new ResponseFactory();
        try {
            String url = HttpRequester.getServerAddress(settings, storeIndex) + "/API/V1/QueryOrders.ashx";
            return (POSSDKQueryOrdersResponse) factory.invokeAndFill(request,
                    POSSDKQueryOrdersResponse.class, url, storeIndex);
        } catch (WrappedRuntimeException e) {
            payment.setErrorCode(965002);
            return null;
        } catch (InstantiationException e1) {
            payment.setErrorCode(965002);
            return null;
        } catch (IllegalAccessException e2) {
            payment.setErrorCode(965002);
            return null;
        }
    }

    /**
     * 发送任意 JSON 请求
     *
     * 流程:
     * 1. 添加终端信息 (账号索引 0)
     * 2. 通过 sendWithRetry 发送到给定地址
     * 3. 返回响应 JsonObject；出现异常时在 "Exception" 字段写入异常名
     */
    public final JsonObject process(JsonObject requestJson, String encryptKey) {
        // Failures come back as an "Exception" field in the returned JSON instead of being thrown,
        // and account index 0 is always used.
        ApiResponse response = new ApiResponse();
        try {
            ApiResponse apiReq = new ApiResponse();
            // The caller's object is used directly, so terminal fields and Timeout are written
            // into requestJson itself.
            apiReq.json = requestJson;
            this.addTerminalInfo(apiReq, 0);
            // encryptKey fills the url parameter, so it is the address the request is posted to;
            // the JSON that sendWithRetry returns is not kept here.
            sendWithRetry(apiReq, response, encryptKey, 0, 0);
            // response.json holds only what parseResponse or the account check wrote onto it, such
            // as ErrorCode, ErrorDesc and Status.
            return response.json;
        } catch (EZPExceptionConfigError e) {
            response.json.put("Exception", "EZPExceptionConfigError");
            return response.json;
        } catch (EZPExceptionDataPrepareFailed e) {
            response.json.put("Exception", "EZPExceptionDataPrepareFailed");
            return response.json;
        } catch (EZPExceptionNetworkTimeout e) {
            response.json.put("Exception", "EZPExceptionNetworkTimeout");
            return response.json;
        } catch (Exception e) {
            response.json.put("Exception", "maybe null?");
            return response.json;
        }
    }

    /**
     * Binds one call to the enclosing client; owner is that client instance.
     */
    final class ResponseFactory {
        /** 外部类引用 */
        private PosSdkClient owner = PosSdkClient.this;

        /**
         * 实例化响应对象并发送请求
         *
         * 流程:
         * 1. 通过反射创建响应对象
         * 2. 调用 addTerminalInfo 添加终端信息
         * 3. 通过 sendWithRetry 发送并处理响应
         *
         * @param data     请求数据
         * @param respType 响应类型 (Class)
         * @param url      服务器地址
         * @return 响应对象
         */
        private Object invokeAndFill(ApiResponse data, Class respType, String url, int acctIndex)
                throws InstantiationException, IllegalAccessException, WrappedRuntimeException,
                EZPExceptionConfigError, EZPExceptionNetworkTimeout {
            // The response type needs an accessible no-argument constructor, or newInstance throws
            // the checked exceptions that the endpoint methods map to 965002.
            try {
                // 1. 反射创建响应对象
                Object respObj = respType.newInstance();
                // respType must extend ApiResponse, otherwise this cast throws a
                // ClassCastException that no endpoint method catches.
                ApiResponse apiResp = (ApiResponse) respObj;

                // 2. 添加终端信息
                owner.addTerminalInfo(data, acctIndex);

                // 3. 通过 sendWithRetry 发送 并处理响应
                JsonObject jsonResp = owner.sendWithRetry(data, apiResp, url, acctIndex, 0);
                // The response object is still returned when the send gives nothing back; its json
                // keeps whatever parseResponse set on apiResp, such as ErrorCode and Status.
                if (jsonResp == null) {
                    owner.payment.setErrorCodeIfIsEmpty(965003);
                    return respObj;
                }
                // On success the merged decrypted JSON replaces the object's json outright.
                apiResp.json = jsonResp;
                return respObj;
            } catch (EZPExceptionDataPrepareFailed e) {
                // A data-preparation failure is the one case that returns null here.
                owner.payment.setErrorCodeIfIsEmpty(965002);
                return null;
            }
        }
    }

    /**
     * 发送请求并在需要时重试
     *
     * 错误码处理:
     * - 10, 11: 重新登录后重试 (最多重试到第 2 次)
     * - 其他: 检查 Status 后继续处理响应
     *
     * 加密协议:
     * 1. JSON -> urlEncodeData -> padToBlock -> SecureCodec.encrypt = SecureData
     * 2. HashDigest = sha256Hex(SecureData + SessionID)
     * 3. 发送: SecureData, HashDigest, SessionID
     *
     * 解密协议:
     * 1. URL 解码 -> 校验 HashDigest -> SecureCodec.decrypt -> URL 解码 -> JSON 反序列化
     */
    private JsonObject sendWithRetry(ApiResponse whole, ApiResponse respType, String url, int acctIndex, int retryCount) throws EZPExceptionConfigError, EZPExceptionDataPrepareFailed, EZPExceptionNetworkTimeout {

        // 1. 检查重试次数限制
        if (retryCount > 2) {
            // Counts 0, 1 and 2 each allow one send, so the first call plus two re-login retries
            // is the most; a third retry arrives with count 3 and returns null without sending.
            return null; // 超过最大重试次数
        }

        // 2. 创建重试处理器
        RetryHandler retryHandler = new RetryHandler(this, acctIndex, whole, url, retryCount);

        // 3. 检查账号
        if (!this.payment.checkAccount(acctIndex)) {
            // A failed account check copies its reason and raw code onto the response and goes to
            // a re-login retry without sending at this count.
            respType.setErrorDesc(payment.getErrorReason());
            respType.setErrorCode(payment.getErrorRawCode());
            return retryHandler.retry(respType);
        }

        // 4. 设置超时时间
        int timeout = this.settings.getTimeout();

        // Timeout is added before serialising, so it travels inside the encrypted body; on retries
        // the key is overwritten.
        whole.json.put("Timeout", timeout);
        StringBuilder jsonStr = new StringBuilder(whole.json.toString());
        // URL encoding, then padding, then encryption: the same order PaymentUtils.encodeParam
        // uses.
        String encodedData = padToBlock(urlEncode(jsonStr.toString()));

        // The encryption key comes from getAesKey; publicKey comes from getSessionId and is
        // appended to the hash input and sent in clear as SessionID.
        String sessionId = this.payment.sessions.getAesKey(acctIndex);
        String publicKey = this.payment.sessions.getSessionId(acctIndex);
        String encryptedData = SecureCodec.encrypt(encodedData, sessionId);
        // The hash input is the encrypted text followed by that session id: "ABC=" with "S1"
        // hashes "ABC=S1".
        StringBuilder hashInput = new StringBuilder(String.valueOf(encryptedData));
        hashInput.append(publicKey);
        String secureData = hashInput.toString();
        String hashDigest = HttpRequester.sha256Hex(secureData);

        // Only these three fields are sent in clear; every request field, terminal data and
        // Timeout included, is inside SecureData.
        JsonObject payload = new JsonObject();
        payload.put("SecureData", encryptedData);
        payload.put("HashDigest", hashDigest);
        payload.put("SessionID", publicKey);

        // 7. 发送请求
        HttpRequester httpRequester = new HttpRequester(url);
        // The payload goes out as one "data" parameter holding the JSON text.
        httpRequester.addParam("data", payload.toString());
        httpRequester.timeoutSeconds = this.settings.getTimeout();

        // The result goes to parseResponse unchecked, and that method handles null and the timeout
        // marker string.
        String httpResp = httpRequester.send();

        return this.parseResponse(httpResp, respType, acctIndex, retryHandler);
    }

    /**
     * Copies every key of json2 into json1 as a string and returns json1, so json2 wins on shared
     * keys: {"Status":"a"} merged with {"Status":"b"} ends as "b". A key whose value getString
     * cannot read is skipped after its stack trace is printed.
     */
    private static JsonObject mergeJson(JsonObject json1, JsonObject json2) {
        String key;
        String value;

        Iterator<String> iter = json2.keys();
        while (iter.hasNext()) {
            key = iter.next();

            try {
                value = json2.getString(key);
                json1.put(key, value);
            } catch (WrappedRuntimeException e) {
                e.printStackTrace();
            }
        }

        return json1;
    }

    private JsonObject parseResponse(String httpResp, ApiResponse respType, int acctIndex,
                                     RetryHandler retryHandler) throws EZPExceptionNetworkTimeout {

        // 1. 检查HTTP响应是否为空
        if (httpResp == null) {
            // No HTTP result records 965003 and returns null, which invokeAndFill treats as an
            // empty reply.
            payment.setErrorCodeIfIsEmpty(965003);
            return null;
        }

        // 2. 检查是否超时
        if ("https_helper_timeout".equals(httpResp)) {
            // The requester's timeout marker is the one reply turned into a thrown exception,
            // after 965006 is recorded.
            payment.setErrorCodeIfIsEmpty(965006);
            throw new EZPExceptionNetworkTimeout("");
        }

        // 3. URL 解码
        try {
            // Text that cannot be URL-decoded is parsed raw.
            httpResp = URLDecoder.decode(httpResp, "UTF-8");
        } catch (Exception e) {
        }
        JsonObject jsonResp;

        try {
            // 4. 判断是否为 JSON 格式
            jsonResp = new JsonObject(httpResp);

            // 5. 检查错误码
            int errorCode = getInt(jsonResp, "ErrorCode");
            // ErrorCode and ErrorDesc are stored on respType, and the raw code on payment, so they
            // remain even when this method later returns null.
            respType.setErrorCode(Integer.toString(errorCode));
            String errorDesc = getString(jsonResp, "ErrorDesc");
            respType.setErrorDesc(errorDesc);
            payment.setErrorRawCode(Integer.toString(errorCode));
            switch (errorCode) {
                // Because the retry runs inside this try, a timeout thrown by the resend is caught
                // below and ends as 965004 and null instead of propagating.
                case 10:
                case 11: {
                    return retryHandler.retry(respType);
                }
                default: {
                    // Status is read only for other codes, and ErrorDesc is passed to payment
                    // through setErrorReasonIfEmpty.
                    String status = getString(jsonResp, "Status");
                    respType.setStatus(status);
                    payment.setErrorReasonIfEmpty(errorDesc);
                    // A Status outside the accepted values gives 965004 and null; a null Status
                    // makes this call throw, and the catch gives the same result.
                    if (!status.equals("") && !"".equals(status)) {
                        payment.setErrorCodeIfIsEmpty(965004);
                        return null;
                    }
                    break;
                }
            }
        } catch (Exception e) {
            // Text that is not JSON, or any other failure in this block, also maps to 965004.
            payment.setErrorCodeIfIsEmpty(965004);
            return null;
        }

        // 6. 检查 SecureData 字段
        String secureData = getString(jsonResp, "SecureData");
        // A reply without SecureData has nothing to decrypt and is rejected.
        if (secureData == null) {
            payment.setErrorCodeIfIsEmpty(965004);
            return null;
        }

        String errorDesc = getString(jsonResp, "ErrorDesc");
        // The literal text "null" counts as an absent ErrorDesc.
        if ("null".equals(errorDesc)) {
            errorDesc = null;
        }

        String hmacData = getString(jsonResp, "HashDigest");
        // The expected digest is sha256Hex of SecureData followed by ErrorDesc, or by nothing when
        // ErrorDesc is absent: SecureData "X1" with no ErrorDesc hashes "X1".
        String shouldBe = null == errorDesc ? "" : errorDesc;
        String compare = HttpRequester.sha256Hex(new StringBuilder(secureData).append(shouldBe).toString());

        // 8. 验证 HashDigest
        if (!hmacData.equals(compare)) {
            // A digest mismatch rejects the reply with 965004 before any decryption.
            payment.setErrorCodeIfIsEmpty(965004);
            return null;
        }

        // 9. 解密
        String sessionId = null;
        try {
            // The same getAesKey value that encrypted the request decrypts the reply; failing to
            // read it records 965001.
            sessionId = this.payment.sessions.getAesKey(acctIndex);
        } catch (EZPExceptionConfigError e) {
            payment.setErrorCodeIfIsEmpty(965001);
            return null;
        }
        // decrypt returns null when any segment fails, which makes the decode below throw and the
        // method return null.
        String encodedDecrypt = SecureCodec.decrypt(secureData, sessionId);

        try {
            // URL 解码
            String responseData;
            responseData = URLDecoder.decode(encodedDecrypt, "UTF-8");
            JsonObject newResponse = new JsonObject(responseData);

            // The decrypted JSON gains the ErrorCode, ErrorDesc and Status set on respType above,
            // which overwrite keys of the same name.
            return mergeJson(newResponse, respType.json);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Holds what a resend needs: the client, account index, request, URL (kept in key) and the
     * count of the attempt that created it.
     */
    static final class RetryHandler {

        /** 外部类引用 */
        private PosSdkClient owner;

        /** 账号索引 */
        private int storeIndex;

        /** 请求数据 */
        private ApiResponse request;

        /** 请求地址 */
        private String key;

        /** 当前重试次数 */
        private int retryCount;

        /**
         * 构造函数
         *
         * @param outer      PosSdkClient 外部类引用
         * @param storeIndex 账号索引
         * @param data       Json请求数据
         * @param key        服务器 URL
         * @param retryCount 当前重试次数
         */
        RetryHandler(PosSdkClient outer, int storeIndex, ApiResponse data,
                     String key, int retryCount) {
            this.owner = outer;
            this.storeIndex = storeIndex;
            this.request = data;
            this.key = key;
            this.retryCount = retryCount;
        }

        /**
         * 执行重试
         *
         * 流程:
         * 1. 重新登录账号
         * 2. 以重试次数 +1 递归调用 sendWithRetry
         *
         * @param resp 响应对象
         * @return 重试后的响应对象
         */
        public final JsonObject retry(ApiResponse resp) throws EZPExceptionNetworkTimeout {
            try {
                // 1. 重新登录账号
                owner.payment.sessions.getSession(this.storeIndex).login();

                // Resends the same request object, which still holds terminal data and Timeout,
                // with the count raised by one; the count check in sendWithRetry ends the
                // recursion.
                return owner.sendWithRetry(this.request, resp, this.key, this.storeIndex, this.retryCount + 1);
            } catch (EZPExceptionConfigError e) {
                // Config and data-preparation failures during login or resend give null; a timeout
                // propagates.
                return null;
            } catch (EZPExceptionDataPrepareFailed e1) {
                return null;
            }
        }
    }
}
