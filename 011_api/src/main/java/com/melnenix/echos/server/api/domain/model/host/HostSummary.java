package com.melnenix.echos.server.api.domain.model.host;

/**
 * The id and name of a host, for lists.
 */
public class HostSummary {

    private Integer id;
    private String name;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
