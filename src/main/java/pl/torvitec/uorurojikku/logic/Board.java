/*
 * Persisted model of one puzzle board: its sequence id, width and height, its fields, the scores
 * recorded on it, the best of those scores and two move-count thresholds. The star rating is
 * derived, not stored: it comes from comparing the best score's move count with the thresholds.
 * Fields and scores carry the persistence library's composition annotation.
 */
package pl.torvitec.uorurojikku.logic;

import java.util.List;

import pl.torvitec.database.annotations.Composition;
import pl.torvitec.database.models.Model;

public class Board extends Model {

    public Integer getSequenceId() {
        return sequenceId;
    }

    public void setSequenceId(Integer sequenceId) {
        this.sequenceId = sequenceId;
    }

    public List<Field> getFields() {
        return fields;
    }

    public void setFields(List<Field> fields) {
        this.fields = fields;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    /**
     * Its string matches the name of the sequenceId field.
     */
    public static final String SEQUENCE_ID = "sequenceId";

    private Integer sequenceId;

    @Composition
    private List<Field> fields;

    private Integer width;

    private Integer height;

    private Score bestScore;

    public Integer getTwoStarsThreshold() {
        return twoStarsThreshold;
    }

    public void setTwoStarsThreshold(Integer twoStarsThreshold) {
        this.twoStarsThreshold = twoStarsThreshold;
    }

    public Integer getThreeStarsThreshold() {
        return threeStarsThreshold;
    }

    public void setThreeStarsThreshold(Integer threeStarsThreshold) {
        this.threeStarsThreshold = threeStarsThreshold;
    }

    private Integer twoStarsThreshold;

    private Integer threeStarsThreshold;

    /**
     * Same test as isFirstStar: a board counts as done once any best score is set.
     */
    public boolean isDone() {
        return this.bestScore != null;
    }

    @Composition
    private List<Score> scores;

    public List<Score> getScores() {
        return scores;
    }

    public void setScores(List<Score> scores) {
        this.scores = scores;
    }

    public Score getBestScore() {
        return bestScore;
    }

    public void setBestScore(Score bestScore) {
        this.bestScore = bestScore;
    }

    public boolean isFirstStar() {
        return this.bestScore != null;
    }

    public boolean isSecondStar() {
        // The Integer values are unboxed for the comparison, so both thresholds and the move count
        // must be non-null once a best score exists.
        return this.isFirstStar() && bestScore.getMoves() <= this.getTwoStarsThreshold();
    }

    /**
     * Chained on isSecondStar, so a third star also needs the two-star limit. With thresholds 20
     * and 15, 14 moves pass both checks.
     */
    public boolean isThirdStar() {
        return this.isSecondStar() && bestScore.getMoves() <= this.getThreeStarsThreshold();
    }

    /**
     * Each check implies the one before, so the count runs from 0 to 3. With thresholds 20 and 15,
     * a best score of 18 moves gives 2 stars.
     */
    public int getStars() {
        int stars = 0;
        if(this.isFirstStar()) stars++;
        if(this.isSecondStar()) stars++;
        if(this.isThirdStar()) stars++;
        return stars;
    }

}
