package app.client;

/**
 * Lets a host report whether fade switching is on.
 */
public interface FadeHost
{

    /**
     * Se esmaecer fica habilitado.
     *
     * @return true se esmaecer esta activo
     */
    boolean isFadeEnabled();
}
