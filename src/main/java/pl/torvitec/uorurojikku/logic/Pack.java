/*
 * Model of a pack of boards: a background and a main color as strings, a star total, a cost, an
 * unlocked flag and the list of boards it contains, each with a plain getter and setter.
 */
package pl.torvitec.uorurojikku.logic;

import java.util.List;

import pl.torvitec.database.annotations.Composition;
import pl.torvitec.database.models.Model;

public class Pack extends Model {

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getMainColor() {
        return mainColor;
    }

    public void setMainColor(String mainColor) {
        this.mainColor = mainColor;
    }

    public Integer getTotalStars() {
        return totalStars;
    }

    public void setTotalStars(Integer totalStars) {
        this.totalStars = totalStars;
    }

    public Integer getCost() {
        return cost;
    }

    public void setCost(Integer cost) {
        this.cost = cost;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }

    public List<Board> getBoards() {
        return boards;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show through getBoards.
     */
    public void setBoards(List<Board> boards) {
        this.boards = boards;
    }

    private String backgroundColor;

    private String mainColor;

    private Integer totalStars;

    private Integer cost;

    /**
     * A primitive, so a pack whose flag was never set reads as locked (false) and never as null.
     */
    private boolean unlocked;

    @Composition
    private List<Board> boards;

}
