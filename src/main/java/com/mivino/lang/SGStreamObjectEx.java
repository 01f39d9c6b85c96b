package com.mivino.lang;

/**
 * 扩展序列化对象
 *
 * 写入时带 4 字节长度（含自身），读取时跳过未读的尾部字段。
 */
public interface SGStreamObjectEx extends SGStreamObject
{
}
