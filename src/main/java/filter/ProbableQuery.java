/*
 * Two-field holder with no logic. Both fields start null, which is how the unset case shows, and
 * the screen fills them through setters.
 */
package filter;

/**
 * Group and date chosen on the probable winners screen; either may be unset.
 */
public class ProbableQuery {

    private String grupo;
    private String data;

    public String getGrupo() {
        return grupo;
    }

    public void setGrupo(String grupo) {
        this.grupo = grupo;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
