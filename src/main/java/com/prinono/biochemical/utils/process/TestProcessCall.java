/*
 * Callbacks through which the test process reports dispensing, collection times and finished
 * tests.
 */
package com.prinono.biochemical.utils.process;

import com.alibaba.fastjson2.JSONArray;

public interface TestProcessCall {
    void collectionComplet(JSONArray collectionTimeList, int index);

    void testSuccess(int index);

    void spittingFluid(int index);
}
