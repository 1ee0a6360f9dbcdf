/*
 * Callbacks the game logic raises to its host, plus the CPU, NONE and HUMAN codes.
 */
package gianluca.connect4;

public interface Controls
{
    public static final int CPU = -1, NONE = 0, HUMAN = 1;

    void CpuWorkDone(int column);

    void CpuEvaluatingThisMove(int column);

    void UserChoice(float choice);
}
