/*
 * Plain holder of one person's card fields with no logic. Every getter returns what its setter
 * stored, and each field is null until set.
 */
package com.mobile.group.book.bean;

/**
 * The logged-in user's card in one company, as the "more" tab pages show it.
 */
public class CompanyPersonBean {

    private String name;
    private String dep;
    private String id;
    /**
     * shortNumber is kept apart from mobile; neither is derived from the other here.
     */
    private String shortNumber;
    private String mobile;
    private String companyName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDep() {
        return dep;
    }

    public void setDep(String dep) {
        this.dep = dep;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }
}
