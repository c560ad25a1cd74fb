/*
 * Holds license validation result codes with their messages and a fixed catalogue of licensable
 * modules, and turns that catalogue into Module objects. getAllModules copies each ModuleEnum
 * constant's code and name into a new Module, in declaration order. getUnauthorizedModules does
 * the same but keeps only constants whose code is missing from the given list. Both read the
 * shared enum constants, so any change made through their setters shows in every later result.
 */
package com.rendato.license.support;

import com.rendato.license.Module;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class Constants {

    /**
     * Outcomes of a license check, each with a status code and a user-facing message.
     */
    public enum ValidateCode {

        SUCCESS("200", "成功"),
        FAIL_DATE("400", "应用程序使用期限已过，请联系供应商"),
        FAIL_SERVER("401", "许可证授权信息有误，请联系供应商"),
        /**
         * FAIL_SERVER, FAIL_OTHER and FAIL_UNREGISTERED all carry code 401, so callers must
         * compare the constant or its text, not the code, to tell them apart.
         */
        FAIL_OTHER("401", "授权信息验证失败"),
        FAIL_UNREGISTERED("401", "产品未取得授权,请联系供应商");
        private String code;
        private String text;

        ValidateCode(String code, String text) {
            this.code = code;
            this.text = text;
        }

        public String getCode() {
            return code;
        }

        public String getText() {
            return text;
        }
    }

    public enum ModuleEnum {
        HOMEPAGE("3c17f2f298dc41609ce9c0c470df280e", "工作平台"),
        SERV_DOC("e8677047e5a94591acb429241fc2e3dc", "政策法规库"),
        PROJECT("e8911d4a5feb46a6b6b476b01e1e4eb7", "项目库"),
        BUDGET("a098400a5a8e40a3a05003b7485993b2", "指标管理"),
        BUDEXEC("4bf4526a5fd649d48c4ec62d4bee500e", "费用支出"),
        PURCHASE("6916a77ee23a4c4182e262fb35870e00", "采购管理"),
        CONTRACT("80d1a68214ae428ebc0741af5f52a6f1", "合同管理"),
        ASSET("eb6693a644fe4fa4891cc62977449ac8", "资产管理"),
        CONSTRUCTION("43ca6fdf94214b098f32b7e667cd5151", "基建管理"),
        INVOICE("957e373bdea84a99b5695d9c9b7569e2", "发票管理"),
        FINANCIAL("de37dcdaacf64e4f9a1113dcacb5c658", "财务核算"),
        ANALYSIS("440eb41037924910a7deb78291a328da", "统计分析"),
        LABOR_OUTSOURCING("a22df3733bf74d039795879218fce11d", "劳务外包"),
        VOUCHER("424adc4bc5e746f7b8c12b57d72106df", "财务报告"),
        APPRAISAL("7bd642ab03f74063b61ec2e494d30560", "内控评价"),
        PAYMENT("ad19c079c3e5405db45b3442ffae1d07", "支付管理"),
        PERSONNEL("e4ea75df9729463e80e2822540cba1bf", "人事管理"),
        PERFORMANCE("b759d121594b431b85f088f85192f904", "绩效管理"),
        INCOME("7fbf31289d684b1dae1946a94a15d491", "收入管理"),
        UPFRONT("a2d1d6dd42974dedb933ee7be17f8253", "前期费"),
        RECEIVABLE("2867c9522ce24f15838ccd6dacb9a9ba", "往来管理"),
        SALARY("2676643acec04cf28204c0331ebd7b6b", "工资管理");

        private String code;
        private String name;

        ModuleEnum(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        /**
         * Enum constants are single shared instances, so this changes the code for every user of
         * the constant.
         */
        public void setCode(String code) {
            this.code = code;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Builds fresh Module objects on each call, so callers may change the returned list and items
     * without touching the enum.
     */
    public static List<Module> getAllModules() {
        List<Module> result = new ArrayList<>();
        for (ModuleEnum item : ModuleEnum.values()) {
            Module module = new Module();
            module.setCode(item.getCode());
            module.setName(item.getName());
            result.add(module);
        }
        return result;
    }

    public static List<Module> getUnauthorizedModules(List<Module> modules) {
        // A null or empty list means nothing is authorized, so every module is returned.
        if (modules == null || modules.size() == 0) return getAllModules();

        // Matches by code only and ignores names; for example, given modules with the HOMEPAGE and
        // PROJECT codes, the other 20 of the 22 constants come back in declaration order. Input
        // codes that match no constant have no effect.
        return Arrays.stream(ModuleEnum.values()).filter(item ->
                !modules.stream().map(e -> e.getCode()).collect(Collectors.toList()).contains(item.getCode()))
                .map(item -> {
                    Module module = new Module();
                    module.setCode(item.getCode());
                    module.setName(item.getName());
                    return module;
                }).collect(Collectors.toList());
    }

}
