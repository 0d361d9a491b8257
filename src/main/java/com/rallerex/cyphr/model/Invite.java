/*
 * Plain entity for one invite row: an id, a timestamp and a generation number, each a boxed type
 * so that a NULL column can be carried as null. InviteDao builds it through the all-fields
 * constructor and reads or refills it through the getters and setters.
 */
package com.rallerex.cyphr.model;

import java.util.Date;

public class Invite {

    private Long id;
    private Date timestamp;
    private Integer generationNumber;

    public Invite() {
    }

    public Invite(Long id, Date timestamp, Integer generationNumber) {
        this.id = id;
        this.timestamp = timestamp;
        this.generationNumber = generationNumber;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public Integer getGenerationNumber() {
        return generationNumber;
    }

    public void setGenerationNumber(Integer generationNumber) {
        this.generationNumber = generationNumber;
    }

}
