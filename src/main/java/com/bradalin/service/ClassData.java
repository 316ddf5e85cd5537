package com.bradalin.service;

/**
 * Class data pushed by the gateway ("classData" frames), read with Gson.
 */
public class ClassData {
}
