/*
 * Runs the non-player characters as a state machine driven by kind. update advances the current
 * state each tick, and setState switches state, zeroes stateTicks, picks an animation through
 * selectAnimation and applies side effects for each kind. reset derives the sheet, size, offsets,
 * starting state and energy from kind and variant, then places the sprite on its tile. chase
 * starts or ends walking toward the player based on distance, and takeHit lowers energy, chooses
 * the hit or defeated state and drops items through handleItemDrop.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final public class Prisoner extends Character
{
    
    /**
     * The starting state passed to setState. reset rewrites it to 11 for kind 0, to 15 for kind 1,
     * and from 19 to 10 for kinds 2, 8 and 9; variant 1 also starts with velocityX -42.
     */
    private int variant;
    /**
     * Set while chase has the prisoner walking toward the player. setState(0) clears it for kinds
     * 2 to 6, 8 and 9.
     */
    private boolean alerted;
    private boolean detected;
    /**
     * Kind 1 carries item 2 from state 15 until state 17, and selectAnimation picks its walk-back
     * animation according to whether it still holds it.
     */
    private Item heldItem;
        
    public Prisoner()
    {
    }
    
    public Prisoner(int newKind, int posX, int posY, int newVariant)
    {
        kind = newKind;
        setTilePosition(posX, posY);
        
        variant = newVariant;
        offsetX = 8; 
        
        // reset needs kind, variant and the tile position already set, because it derives
        // everything else from them.
        reset();
        
    }
    

    public void reset()
    {
        mirrored = true;
        if (variant == 1) 
        {
        	velocityX = -42;
        }
        else
        {
        	velocityX = 0;
        }
        
        switch (kind)
        {
            case 0:
            {
                offsetY = 7;
                sheet = 20;
                spriteId = 15;

                velocityX = 0;
                velocityY = 63;

                // Kind 0 ignores the variant it is given: it starts in state 11, and stateDuration
                // 4 counts the passes through states 11 to 13.
                variant = 11;
                setStateTimed(11, 4);
                
                setSize(11, 9);
            }
            break;
                
            case 1:
            {
                heldItem = new Item(2);
                mirrored = false;
                sheet = 16;
                spriteId = 11;
                variant = 15;
                setState(variant);
                velocityX = 42;
                // setState(15) above positions x from the unshifted column, but the setPosition at
                // the end of reset overwrites it using the column three tiles to the left.
                mapX -= 3;
                offsetY = 1;
                
                setSize(21, 24);
            }
            break;

            case 2:
            case 8:
            case 9:
            {
                if (variant == 19)
                {
                    variant = 10;
                    mirrored = false;
                }

                offsetY = 7;

                if (kind == 2)
                {
                    offsetY = 0;
                }

                sheet = 16;
                spriteId = 11;
                setState(variant);
                
                setSize(21, 24);
            }
            break;

            case 3:
            case 4:
            {
                sheet = 18;
                spriteId = 13;
                setState(variant);
                offsetY = 1;
                setSize(21, 24);
            }
            break;

            case 5:
            case 6:
            {
            	sheet = 17;
            	spriteId = 12;
                setState(variant);
                offsetY = 1;
                if (kind == 5)
                {
                	offsetY = 7;
                }
                
                setSize(21, 24);
            }
            break;

        }
        
        // Energy starts at the kind's points value, for example 500 for kind 3.
        energy = getPoints();
        // Must come after setState and setSize, because frameOffsetX and height depend on the
        // frame, mirroring and size chosen above. The bottom edge lands on the bottom of tile row
        // mapY.
        setPosition((mapX << 8) - frameOffsetX(), 
                ((mapY + 1) << 8) - height);
        
    }
    
    public void setAlerted(boolean flag)
    {
        alerted = flag;
    }
    public final boolean isAlerted()
    {
        return alerted;
    }
    
    public final boolean isDetected()
    {
        return detected;
    }
    
    public final void setDetected(boolean flag)
    {
        detected = flag;
    }
    
    public void setHeldItem(Item item)
    {
        heldItem = item;
    }
    
    public int getState()
    {
        return state;
    }
    
    
  
    public void update()
    {
        
        int ret;

    	// setState sets this to 0, so each timeout below counts ticks since the last state change.
    	stateTicks++;
    	
        switch (state)
        {
            case 0:
            case 10:
            {
                advanceFrame();
            } break;

            case 1:
            {
                advanceFrame();
                // Tests left and right together. velocityX is zeroed on a hit, so the move adds
                // only hitOffsetX. A right hit (8) then turns the walker to -42; otherwise a left
                // hit (2) turns it to 42.
                ret = moveAndCollide(10);
                this.x += velocityX + hitOffsetX;
                if ((ret & 8) != 0)
                {
                    velocityX = -42;
                    mirrored = true;
                }
                else if ((ret & 2) != 0)
                {
                    velocityX = 42;
                    mirrored = false;
                }
            } break;

            case 2:
            {
                advanceFrame();
                // The knockback tests only the side velocityX points toward. The state ends once
                // stateTicks passes stateDuration, which takeHit sets from Game.randomRange(3, 5).
                if (velocityX > 0)
                {
                    moveAndCollide(8);
                }
                else
                {
                    moveAndCollide(2);
                }
                this.x += velocityX + hitOffsetX;
                if (stateTicks > stateDuration)
                {
                    setState(0);
                }
            } break;
            
            case 3:
            {
                int currentFrame = frame;
                
                advanceFrame();
                
                // animation finished: stay on its last frame
                if (frame == 0)
                {
                    setState(6);
                    // setState(6) calls selectAnimation, which sets frame to 0, so the saved frame
                    // has to be put back after that call.
                    frame = currentFrame;
                }
                
            } break;
                
            case 4:
            {
                advanceFrame();
                if (stateTicks > stateDuration)
                {
                    // After stateDuration ticks, state 5 sends the sprite on to state 0 at the
                    // next tick.
                    setState(5);
                }
            } break;

                
            case 5:
            {
                setState(0);
            } break;
            
            // Kind 0 cycle: state 11 plays its animation once, 12 falls until the down test hits,
            // and 13 counts down one pass. stateDuration is passed on unchanged at each step, so
            // the remaining count survives the state changes.
            case 11:
            {
                advanceFrame();
                if (frame == 0)
                {
                    setStateTimed(12, stateDuration);
                }
            }
            break;
            case 12:
            {
                ret = moveAndCollide(4);

                // On a down hit, moveAndCollide zeroes velocityY and hitOffsetY moves the bottom
                // edge onto Game.groundY.
                y += (velocityY + hitOffsetY);

                if ((ret & 4) != 0)
                {
                    setStateTimed(13, stateDuration);
                }
            }
            break;
            case 13:
            {

                // After more than 3 ticks one pass is used up. With passes left, it restores the
                // velocityY that landing zeroed and falls again; at 0 it goes to state 14. Either
                // way the sprite goes back to its starting tile.
                if (stateTicks > 3)
                {
                    stateDuration--;
                    if (stateDuration <= 0)
                    {
                        setStateTimed(14, stateDuration);
                    }
                    else
                    {
                    	velocityY = 63;
                        setStateTimed(11, stateDuration);
                    }

                    setPosition((mapX << 8) - frameOffsetX(), 
                                ((mapY + 1) << 8) - height);
                }
            } break;

            case 14:
            {
                advanceFrame();
                // After 13 ticks in state 14 the cycle restarts with a fresh count of 4.
                if (stateTicks > 12)
                {
                    velocityY = 63;
                    setStateTimed(11, 4);
                }
            } break;
            
            case 15:
            {
                advanceFrame();
                this.x += velocityX;
                // Kind 1 cycle: state 15 walks for 129 ticks, 18 pauses for 49, 16 walks back for
                // 129, and 17 parks x at 128000 with no item for 1446 ticks before 15 starts
                // again. setState(15) puts x back at the start column and gives the prisoner a new
                // item 2.
                if (stateTicks > 128)
                {
                    setState(18);
                }
            } break;
            
            case 16:
            {
                advanceFrame();
                this.x += velocityX;
                if (stateTicks > 128)
                {
                    setState(17);
                }
            } break;   

            case 17:
            {
                if (stateTicks > 1445)
                {
                    setMirrored(false);
                    setVelocityX(42);
                    setState(15);
                }
            } break;
                        
            case 18:
            {
                advanceFrame();
                if (stateTicks > 48)
                {
                    setMirrored(true);
                    setVelocityX(-42);
                    setState(16);
                }
            } break;

            case 20:
            {
                advanceFrame();
                this.x += velocityX + hitOffsetX;
                if (stateTicks > 40)
                {
                    // On its 41st tick the prisoner moves to tile (125, 13), and reset chooses its
                    // state and position again.
                    this.mapX = 125;
                    this.mapY = 13;
                    this.reset();
                    
                }
            } break;
            
            case 21:
            {
            	if (stateTicks > 30)
            	{ 
            		// State 20 has no animation of its own in selectAnimation. setState(1) first
            		// leaves the base mapping's animation 0, and state 20 keeps it.
            		setState(1);
            		setState(20);
            	}
            } break; 
        }
        
    }

    
    /**
     * Runs the base mapping first, then overrides it by kind and state; any case not listed keeps
     * what the base chose.
     */
    public final void selectAnimation()
    {
        super.selectAnimation();
        switch (kind)
        {
            case 0:
            {
                switch (state)
                {
                    case 11:
                    case 14:
                    {
                        animation = 1;
                    } break;
                    
                    case 12:
                    {
                        animation = 0;
                        // States 12 and 13 show the fixed frames 30 and 31, because update never
                        // advances frame in those states.
                        frame = 30;
                    } break;
                    
                    case 13:
                    {
                        animation = 0;
                        frame = 31;                        
                    } break;
                }
            }
            break;
            
            case 1:
            {
            	switch (state)
            	{
                    case 15:
                    {
                        animation = 21;
                    } break;
                    
            		case 16:
            		{
                        // Uses animation 21 on the normal walk back, which still carries the item,
                        // and 0 once handleItemDrop has cleared heldItem.
                        animation = (heldItem == null ? 0 : 21);
            		} break;
					
					case 18:
					{
						animation = 22;
					} break;
            	}
            } break;
            
            case 2:
            case 8:
            case 9:
            {
                switch (state)
                {
                    case 0:
                    {
                        animation = Game.randomRange(16, 18);
                    } break;
                    
                    case 3:
                    {
                        animation = 20;
                    } break;
                    
                    case 4:
                    {
                        animation = 19;
                    } break;
                    
                    case 10:
                    {
                        animation = 18;
                    } break;
                }
            }
            break;

            case 3:
            case 4:
            {
                switch (state)
                {
                    case 0:
                    {
                        animation = Game.randomRange(3, 6);
                    } break;
                    
                    case 4:
                    {
                        animation = 6;
                    } break;
                    
                    case 10:
                    {
                        animation = 8;
                    } break;

                    case 22:
                    {
                        animation = 2;
                        // Holds the last frame of animation 2: frame count minus one.
                        frame = Game.animCountOf(sheet, animation) - 1;
                    } break;
                }
            }
            break;

            case 5:
            case 6:
            {
                switch (state)
                {
                    case 0:
                    {
                        animation = Game.randomRange(3, 5);
                    } break;
                    
                    case 4:
                    {
                        animation = 5;
                    } break;
                }
            }
            break;
        }

    }
    
    
    public void setState(int newState)
    {
    	state = newState;
       
        stateTicks = 0;

        selectAnimation();

        switch (kind)
        {
            case 1:
            {
                switch (newState)
                {
                    case 15:
                    {
                        x = (mapX << 8) - frameOffsetX();
                        heldItem = new Item(2);
                    } break;
                    
                    case 17:
                    {
                        x = 128000;
                        heldItem = null;
                    } break;
                }
            } break;
            
            case 2:
            case 5:
            case 6:
            case 8:
            case 9:
            {
                switch (newState)
                {
                    case 0:
                    {
                        setAlerted(false);
                    } break;
                }
                break;
            }
            
            case 3:
            case 4:
            {
                switch (newState)
                {
                    case 0:
                    {
                        setAlerted(false);
                    } break;
                
                    case 22:
                    {
                        offsetY = 0;
                    } break;
                }
            }
            break;
            
        }
    }

    /**
     * Kind 1 drops only while carrying: it puts item 2 one column to the right, and item 1 one
     * column to the left if Game.findItem(1) finds none, then turns back in state 16 at -42. Any
     * other kind drops its held item on its own tile. Kinds 3 and 4 holding nothing drop item 15
     * when Game.chance(25) is true.
     */
    private final void handleItemDrop()
    {
    	if (kind == 1)
    	{
    		if (heldItem != null)
    		{
                // setState(16) zeroes stateTicks, so the count for the walk back is kept here and
                // put back after it.
                int walkBackTicks = 0;
                if (state == 18)
                {
                	stateTicks = 0;
                }
                else if (state == 15)
                {
                	// For example, a hit at stateTicks 40 stores 88, so state 16 ends after 41
                	// more ticks of 42 units each, close to the distance already walked.
                	walkBackTicks = 128 - stateTicks;
                }

                heldItem = null;

                if (Game.findItem(1) == null)
    			{
    			    Game.addSprite(new Item(1, tileX() - 1, tileY()));
    			}	
    			
    			Game.addSprite(new Item(2, tileX() + 1, tileY()));
    			
    			setState(16);
    			stateTicks = walkBackTicks;
    			mirrored = true;
    			velocityX = -42;
    			
    		}
    	}
    	else
    	{
	        if (heldItem != null)
	        {
	            Game.addSprite(new Item(heldItem.getItemIndex(),
	                    tileX(),
	                    tileY()));
	            heldItem = null;
	        }
	        else if (kind == 4 || kind == 3)
	        {
	            if (Game.chance(25))
	            {
	                Game.addSprite(new Item(15, 
	                							tileX(),
	                        					tileY()));
	            }
	        }
        }
    }
    
    /**
     * Kind 0 ignores hits and kind 1 only drops its item. Other kinds lose damageAmount energy,
     * clamped to between 0 and points, and end up mirrored when their center is right of the
     * attacker's. For example, energy 200 and damage 70 leave 130 and state 2; another 150 clamps
     * to 0, drops items and enters state 3.
     */
    public final void takeHit(Character attacker, int damageAmount)
    {
        switch (kind)
        {
            case 0:
            {
            } break;
            
            case 1:
            {
                handleItemDrop();
            } break;
            
            default:
            {
                energy = Game.clamp(energy - damageAmount, 0, getPoints());

                setMirrored(centerX() > attacker.centerX());
                if (energy <= 0)
                {
                    handleItemDrop();
                    setState(3);
                }
                else
                {
                    setStateTimed(2, Game.randomRange(3, 5));
                }
                

            } break;
        }
    }

    /**
     * Kinds 0, 1 and 2 and defeated prisoners never chase. Other kinds start walking toward the
     * player at 42 in state 1 when within 768 units (3 tiles) and not yet alerted. Once alerted
     * and farther than 768 units, they stop in state 0 and set detected. Between these cases the
     * state is left alone, so the wall turns in state 1 keep the prisoner walking.
     */
    public final void chase(PlayerActor player)
    {

        if (isDefeated()) 
        {
        	return;
        }
        
        int dist;
        int vx;
        boolean movingLeft;

        vx = 42;
        movingLeft = false;
        
        if (centerX() > player.centerX())
        {
           vx = -42;
           movingLeft = true;
        }

        switch (kind)
        {
        	case 0:
        	case 1:
        	case 2:
        	{
        	    return;
        	}
            default:
            {
                dist = Game.absDiff(centerX(), player.centerX());
                if (dist <= 768 && !isAlerted())
                {
                    setVelocityX(vx);
                    setMirrored(movingLeft);
                    setAlerted(true);
                    setDetected(false);
                    setState(1);
                    
                    
                }
                else if (isAlerted() && dist > 768)
                {
                    setAlerted(false);
                    setDetected(true);
                    setState(0);
                }
            } break;
        }
        
    }
    
       
    /**
     * Appended after Character's fields; load must read variant, the two flags and heldItem in
     * this order.
     */
    public void save(DataOutputStream dos) throws IOException
    {
        super.save(dos);
        dos.writeInt(variant);
        dos.writeBoolean(alerted);
        dos.writeBoolean(detected);
        Game.saveSprite(dos, heldItem);
    }
    
    public void load(DataInputStream dis) throws IOException
    {
        super.load(dis);
        
        variant = dis.readInt();
        alerted = dis.readBoolean();
        detected = dis.readBoolean();
        heldItem = (Item)Game.loadSprite(dis);
    }
        
}
