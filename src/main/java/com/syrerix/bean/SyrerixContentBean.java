/*
 * Plain JSON payload whose fastjson annotations fix the key names. Two static factories fill it
 * for two cases: one carries a device target, a code and an adjust value. The other carries only
 * the forward dynamic speed code and a speed grade.
 */
package com.syrerix.bean;

import com.alibaba.fastjson.annotation.JSONField;
import com.syrerix.net.SyrerixProtocol;

import java.io.Serializable;

public class SyrerixContentBean implements Serializable {

    @JSONField(name="devTarget")
    public String devTarget;
    @JSONField(name="code")
    public Integer code;
    @JSONField(name="adjust")
    public Integer adjust;
    @JSONField(name = "speedGrade")
    public Integer speedGrade;

    public static SyrerixContentBean NewAdjustContentBean(String devTarget, int code, Integer adjust) {
        SyrerixContentBean bean = new SyrerixContentBean();
        bean.devTarget = devTarget;
        bean.code = code;
        bean.adjust = adjust;
        return bean;
    }

    /**
     * devTarget and adjust are left null here, so only code and speedGrade hold values.
     */
    public static SyrerixContentBean NewSpeedGradeContentBean(int speedGrade) {
        SyrerixContentBean bean = new SyrerixContentBean();
        bean.code = SyrerixProtocol.CODE_FORWARD_DYNAMIC_SPEED;
        bean.speedGrade = speedGrade;
        return bean;
    }
}
