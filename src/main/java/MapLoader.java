/*
 * Fills the canvas's ground, object and wide tile grids, in that order and row by row, from one
 * binary resource of big-endian ints.
 */
import java.io.DataInputStream;

public class MapLoader{
    
    int i;
    int k;
    
    /**
     * MarioCanvas.instance must already be set, since the arrays are reached through it; the
     * canvas constructor assigns it before calling load.
     */
    public void load(String mapPath){
        // The file must hold 9000 big-endian ints: 15x100 ground, 15x100 object, then 30x200 wide
        // cells.
        DataInputStream mapStream=new DataInputStream(this.getClass().getResourceAsStream(mapPath));
        // If the resource is missing or too short, the exception is caught and cells not yet read
        // keep their earlier values.
        try{
            
            for(i=0;i<15;i++){
                for(k=0;k<100;k++){
                    MarioCanvas.instance.groundMap[i][k]=mapStream.readInt();
                }
            }
            
            for(i=0;i<15;i++){
                for(k=0;k<100;k++){
                    MarioCanvas.instance.objectMap[i][k]=mapStream.readInt();
                }
            }
            
            for(i=0;i<30;i++){
                for(k=0;k<200;k++){
                    MarioCanvas.instance.wideMap[i][k]=mapStream.readInt();
                }
            }
            
            mapStream.close();
            
        }catch(Exception e){
        
        }
    }
}
