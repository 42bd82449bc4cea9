/* Part of the stand-in (stubs/) of the game: something in a level with a position, a rotation and riders; no physics. */
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

public class Entity {
    private final EntityType<?> type;
    private final Level level;
    private double x, y, z;
    private float yRot, xRot;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    public Entity(EntityType<?> type, Level level) { this.type = type; this.level = level; }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public Entity getVehicle() { return vehicle; }
    public List<Entity> getPassengers() { return List.copyOf(passengers); }

    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void setYRot(float yRot) { this.yRot = yRot % 360.0F; }
    public void setXRot(float xRot) { this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot)); }
    /** The stand-in draws no bodies or heads, so only the entity's own yaw is kept. */
    public void setYBodyRot(float rot) {}
    public void setYHeadRot(float rot) {}
    public void snapTo(double x, double y, double z, float yRot, float xRot) { setPos(x, y, z); setYRot(yRot); setXRot(xRot); }

    /** The yaw turned by the rotation. */
    public float rotate(Rotation rotation) {
        return switch (rotation) { case NONE -> yRot; case CLOCKWISE_90 -> yRot + 90.0F; case CLOCKWISE_180 -> yRot + 180.0F; case COUNTERCLOCKWISE_90 -> yRot + 270.0F; };
    }

    /** The yaw mirrored. */
    public float mirror(Mirror mirror) {
        return switch (mirror) { case NONE -> yRot; case LEFT_RIGHT -> -yRot; case FRONT_BACK -> 180.0F - yRot; };
    }

    /** Rides the vehicle; false when it would ride itself or already rides. */
    public boolean startRiding(Entity vehicle, boolean force, boolean sendEvent) {
        if (vehicle == this || this.vehicle != null) return false;
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    /** The id, Pos, Rotation and the passengers, as loadEntityRecursive reads them. */
    public CompoundTag saveWithPassengers() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", type.key().identifier().toString());
        ListTag pos = new ListTag();
        for (double value : new double[] {x, y, z}) pos.add(net.minecraft.nbt.DoubleTag.valueOf(value));
        tag.put("Pos", pos);
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(yRot));
        rotation.add(FloatTag.valueOf(xRot));
        tag.put("Rotation", rotation);
        if (!passengers.isEmpty()) {
            ListTag riders = new ListTag();
            for (Entity passenger : passengers) riders.add(passenger.saveWithPassengers());
            tag.put("Passengers", riders);
        }
        return tag;
    }

    /** Reads Pos and Rotation. */
    public void load(CompoundTag tag) {
        ListTag pos = tag.getListOrEmpty("Pos");
        setPos(pos.getDoubleOr(0, 0), pos.getDoubleOr(1, 0), pos.getDoubleOr(2, 0));
        ListTag rotation = tag.getListOrEmpty("Rotation");
        if (rotation.size() == 2 && rotation.get(0) instanceof FloatTag yaw && rotation.get(1) instanceof FloatTag pitch) { setYRot(yaw.value()); setXRot(pitch.value()); }
    }
}
