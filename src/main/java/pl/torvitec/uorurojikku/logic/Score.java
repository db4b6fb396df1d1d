/*
 * Model of one result: the number of moves as a Long and the Date it was recorded, both nullable.
 */
package pl.torvitec.uorurojikku.logic;

import java.util.Date;

import pl.torvitec.database.models.Model;

public class Score extends Model {

    public Long getMoves() {
        return moves;
    }

    public void setMoves(Long moves) {
        this.moves = moves;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    private Long moves;

    private Date timestamp;

}
