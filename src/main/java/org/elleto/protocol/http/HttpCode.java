package org.elleto.protocol.http;

/**
 * http状态码，工程额外定义了一些状态码，这些状态码表示不同类型的异常
 */
public class HttpCode {
  /** OK */
  public static int OK = 200;

  /**
   * 输入输出异常
   */
  public static int IO_EXCEPTION = 486;

  /**
   * 未知异常
   */
  public static int UNKNOWN_EXCEPTION = 487;

  /**
   * 未知主机
   */
  public static int UNKNOWN_HOST = 488;

  /**
   * 通过代理发起请求出现异常
   */
  public static int PROXY_ERROR = 491;

  /**
   * 通信方式出现错误
   */
  public static int PROTOCOL_ERROR = 485;
}
