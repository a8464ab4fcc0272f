/*
 * Persists a text message with its sent and received times and two required flags, received and
 * read. The message text can carry several numbered parts, each introduced by a marker such as
 * "[3]". getMessageContent pulls one part out of this entity's text by number, and the static
 * getMessage does the same for any string.
 */
package com.zaldedor.cas.orm.entity.core;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@DatabaseTable(tableName="cac_systemmessage")
public class CacSystemMessage extends CoreEntity {
    
    @DatabaseField(columnName="sent")
    private Date sent;
    
    @DatabaseField(columnName="received")
    private Date received;
    
    @DatabaseField(columnName="message")
    private String message;
    
    /**
     * This field and isRead are declared not-null, but the no-arg constructor leaves both null, so
     * they need values before insert.
     */
    @DatabaseField(columnName="isreceived", canBeNull=false)
    private Boolean isReceived;
    
    @DatabaseField(columnName="isread", canBeNull=false)
    private Boolean isRead;

    public CacSystemMessage() {
    }

    public CacSystemMessage(Date sent, Date received, String message, Boolean isReceived, Boolean isRead) {
        this.sent = sent;
        this.received = received;
        this.message = message;
        this.isReceived = isReceived;
        this.isRead = isRead;
    }
    
    public Date getSent() {
        return sent;
    }

    public void setSent(Date sent) {
        this.sent = sent;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Boolean getIsReceived() {
        return isReceived;
    }

    public void setIsReceived(Boolean isReveived) {
        this.isReceived = isReveived;
    }

    public Boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(Boolean isRead) {
        this.isRead = isRead;
    }

    public Date getReceived() {
        return received;
    }

    public void setReceived(Date received) {
        this.received = received;
    }
    
    /**
     * Delegates to the static parser with this entity's own message text.
     */
    public String getMessageContent(Integer number) {
        return CacSystemMessage.getMessage(number, getMessage());
    }
    
    // Returns the text following the "[number]" marker up to the next '['
    public static String getMessage(Integer number, String content) {
        if (content == null) {
            return null;
        }
        // The number is inserted into the pattern as text, so for "[1]hi[2]there" and number 1 the
        // group captures "hi". It stops before the next '[' or at the end of the string. Only the
        // first marker found is used, and "[1][2]" gives an empty string. A null number searches
        // for the literal "[null]".
        Pattern regex = Pattern.compile("\\["+number+"\\]([^\\[]*)");
        Matcher matcher = regex.matcher(content);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }
    
}
