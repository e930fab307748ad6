/**
 * Upgrade levels of the player's car, each 0 to 3.
 */
public class CarUpgrades
{
    public int engines=0;
    public int turbos=0;
    public int tuning=0;
    public int brakes=0;
}
