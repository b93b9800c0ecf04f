/*
 * Subscription settings: one subscription carries the maximum number of reconsumption attempts and
 * the number of processing threads, both plain ints that read 0 until set.
 */
package com.asiainfo.msgframe;

/**
 * @Description: 订阅配置
 */
public class Subscribes {

    /** 一个订阅：最大重新消费次数与处理线程数 */
    public static class Subscribe {
        private int maxReconsumeTimes;
        private int processThreadNums;

        public int getMaxReconsumeTimes() {
            return maxReconsumeTimes;
        }

        public void setMaxReconsumeTimes(int maxReconsumeTimes) {
            this.maxReconsumeTimes = maxReconsumeTimes;
        }

        public int getProcessThreadNums() {
            return processThreadNums;
        }

        public void setProcessThreadNums(int processThreadNums) {
            this.processThreadNums = processThreadNums;
        }
    }
}
