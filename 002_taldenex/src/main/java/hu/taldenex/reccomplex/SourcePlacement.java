/*
 * Turns frozen, catalog-verified placer profiles into deferred world placements. The catalog is
 * read once into HEADERS, and load() checks each profile file against its header before caching
 * it. enqueue() queues a request under KIND whose bounds are a full-height column from envelope().
 * The handler from register() rechecks the digests and that column when the request runs, then
 * commits through resolveAndPaste(). That method resolves a Y with SourcePlacementMath against an
 * ObservedTerrain snapshot and passes the snapshot on to PrefabPlacement for pasting.
 */
package hu.taldenex.reccomplex;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import hu.taldenex.quark.QuarkPending;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Evaluates a frozen placer profile at the source origin. Every profile is checked against the hash, version and
 * dimensions recorded in the bundled catalog before use.
 */
public final class SourcePlacement {
    /**
     * Kind key shared by enqueue() and register(), so queued requests reach this class's handler.
     */
    public static final String KIND = "reccomplex:natural_prefab_v2";
    /**
     * One catalog record; width, height and length come from its source_size triple and are
     * compared against the profile file.
     */
    public record Header(String resource,int generation,String profile,String digest,int width,int height,int length) {}
    public record Profile(Header header,SourcePlacementMath.Profile math,boolean underwater) {}
    /**
     * Built during class initialization, so a missing catalog or a duplicate profile key fails the
     * first use of this class.
     */
    private static final Map<String,Header> HEADERS=headers();
    /**
     * An access-ordered map that drops its eldest entry past 12 entries works as an LRU of at most
     * 12 profiles; the synchronized wrapper's computeIfAbsent holds the lock while loading, so
     * loads run one at a time.
     */
    private static final Map<String,Profile> CACHE=Collections.synchronizedMap(new LinkedHashMap<String,Profile>(16,.75f,true){
        @Override protected boolean removeEldestEntry(Map.Entry<String,Profile> eldest){return size()>12;}
    });

    /**
     * For example, resource "x" with generation 3 gives the key "x#3".
     */
    private static String key(String resource,int generation){return resource+"#"+generation;}
    /**
     * Entries without placement_profiles are skipped; every profile is keyed by resource and
     * generation, and a repeated key aborts the whole catalog.
     */
    private static Map<String,Header> headers(){
        try(var in=SourcePlacement.class.getResourceAsStream("/reccomplex/prefab-catalog.json")){
            if(in==null)throw new IllegalStateException("Missing frozen source placement catalog");
            var root=JsonParser.parseReader(new InputStreamReader(in,StandardCharsets.UTF_8)).getAsJsonObject();var values=new HashMap<String,Header>();
            for(JsonElement element:root.getAsJsonArray("entries")){
                var entry=element.getAsJsonObject();var resource=entry.get("resource").getAsString();
                if(!entry.has("placement_profiles"))continue;
                for(JsonElement profileElement:entry.getAsJsonArray("placement_profiles")){
                    var profile=profileElement.getAsJsonObject();var size=profile.getAsJsonArray("source_size");var generation=profile.get("generation_index").getAsInt();
                    var header=new Header(resource,generation,profile.get("profile").getAsString(),profile.get("sha256").getAsString(),
                            size.get(0).getAsInt(),size.get(1).getAsInt(),size.get(2).getAsInt());
                    if(values.put(key(resource,generation),header)!=null)throw new IllegalStateException("Duplicate source profile");
                }
            }
            return Map.copyOf(values);
        }catch(IOException e){throw new UncheckedIOException(e);}
    }
    /**
     * Throws for an unknown pair, which every public entry point and the handler's validate()
     * inherit.
     */
    public static Header header(String resource,int generation){
        var header=HEADERS.get(key(resource,generation));
        if(header==null)throw new IllegalArgumentException("Missing source placement "+resource+"/"+generation);
        return header;
    }

    /**
     * A failed load throws out of computeIfAbsent, so nothing is cached and the next call retries.
     */
    public static Profile load(String resource,int generation){
        var header=header(resource,generation);
        return CACHE.computeIfAbsent(key(resource,generation),k->{
            // Only lowercase letters, digits, underscores and slashes are allowed, so the name
            // cannot hold dots and stays inside the placement_profiles resource folder.
            if(!header.profile().matches("[a-z0-9_/]+"))throw new IllegalStateException("Invalid source profile path");
            try{
                try(var in=SourcePlacement.class.getResourceAsStream("/data/reccomplex/placement_profiles/"+header.profile()+".nbt")){
                    if(in==null)throw new IllegalStateException("Missing source profile "+header.profile());
                    var bytes=in.readAllBytes();
                    // The hash covers the raw compressed bytes and is checked before parsing;
                    // HexFormat.of() prints lowercase, so the catalog digest must be lowercase hex
                    // to match.
                    if(!HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)).equals(header.digest()))throw new IllegalStateException("Source profile hash changed");
                    // Parsing is capped at 4,194,304 bytes (4 MiB) of NBT accounting.
                    var tag=NbtIo.readCompressed(new ByteArrayInputStream(bytes),NbtAccounter.create(4_194_304L));
                    var size=tag.getIntArray("source_size").orElseThrow();
                    // Only profile_version 1 is accepted, and the stored size must equal the
                    // catalog triple exactly.
                    if(tag.getIntOr("profile_version",0)!=1||size.length!=3||
                            size[0]!=header.width()||size[1]!=header.height()||size[2]!=header.length())throw new IllegalStateException("Source profile dimension/version mismatch");
                    if(!Arrays.equals(tag.getIntArray("resource_offset").orElseThrow(),new int[]{0,0,0}))throw new IllegalStateException("Nonzero source origin adapter required");
                    // Surface points are packed x,y,z triples; only x and z are bounded, so with
                    // width 5 an x of 5 fails while y stays unchecked.
                    var support=new ArrayList<SourcePlacementMath.Point>();var raw=tag.getIntArray("surface").orElseThrow();
                    if(raw.length%3!=0)throw new IllegalStateException("Invalid source surface");
                    for(int i=0;i<raw.length;i+=3){
                        if(raw[i]<0||raw[i]>=header.width()||raw[i+2]<0||raw[i+2]>=header.length())throw new IllegalStateException("Source support outside footprint");
                        support.add(new SourcePlacementMath.Point(raw[i],raw[i+1],raw[i+2]));
                    }
                    // One mask per expression. length() is the highest set bit plus one, so for a
                    // 5×4×3 profile any bit at index 60 or higher fails. A missing count reads as
                    // -1 and can never match a cardinality. A repeated expression also fails.
                    var masks=new HashMap<String,BitSet>();
                    for(Tag element:tag.getListOrEmpty("masks")){
                        var mask=(CompoundTag)element;var expression=mask.getStringOr("expression","");
                        var bits=BitSet.valueOf(mask.getByteArray("mask").orElseThrow());
                        if(bits.length()>header.width()*header.height()*header.length()||bits.cardinality()!=mask.getIntOr("count",-1)||masks.put(expression,bits)!=null)
                            throw new IllegalStateException("Invalid frozen source mask");
                    }
                    var placer=JsonParser.parseString(tag.getStringOr("placer","")).getAsJsonObject();
                    var underwater=tag.getStringOr("source_preset","").equals("underwater");
                    // A limit factor with an averaged solid, non-foliage ray is treated like the underwater preset.
                    if(!underwater)for(JsonElement factorElement:placer.getAsJsonArray("factors")){var factor=factorElement.getAsJsonObject();
                        if(factor.get("type").getAsString().equals("limit"))for(JsonElement rayElement:factor.getAsJsonObject("factor").getAsJsonArray("rays")){
                            var ray=rayElement.getAsJsonObject();if(ray.get("type").getAsString().equals("average")&&
                                    ray.getAsJsonObject("ray").get("destExpression").getAsString().equals("blocks:movement & !is:foliage"))underwater=true;
                        }
                    }
                    // Support points and masks are copied into immutable collections before being
                    // shared through the cache.
                    return new Profile(header,new SourcePlacementMath.Profile(header.width(),header.height(),header.length(),tag.getIntOr("baseline",0),List.copyOf(support),Map.copyOf(masks),placer),underwater);
                }
            }catch(Exception e){throw new IllegalStateException("Invalid frozen source placement "+header.profile(),e);}
        });
    }

    /**
     * The column covers the prefab bounds at y=0 plus the four rotated footprint corners. For
     * width 5 and length 3 these are (0,0), (0,2), (4,0) and (4,2), rotated about zero and shifted
     * by origin X/Z. The height spans the whole level because Y is only chosen at commit.
     */
    public static BoundingBox envelope(WorldGenLevel level,String resource,int generation,BlockPos origin,Rotation rotation){
        var header=header(resource,generation);var bounds=PrefabPlacement.bounds(level,resource,new BlockPos(origin.getX(),0,origin.getZ()),rotation);
        var cells=new ArrayList<BlockPos>();cells.add(new BlockPos(bounds.minX(),0,bounds.minZ()));cells.add(new BlockPos(bounds.maxX(),0,bounds.maxZ()));
        for(int x:new int[]{0,header.width()-1})for(int z:new int[]{0,header.length()-1})cells.add(StructureTemplate.transform(new BlockPos(x,0,z),Mirror.NONE,rotation,BlockPos.ZERO).offset(origin.getX(),0,origin.getZ()));
        bounds=BoundingBox.encapsulatingPositions(cells).orElseThrow();
        return new BoundingBox(bounds.minX(),level.getMinY(),bounds.minZ(),bounds.maxX(),level.getMaxY(),bounds.maxZ());
    }

    /**
     * Returns whether QuarkPending accepted the request and counts either outcome.
     */
    public static boolean enqueue(WorldGenLevel level,String resource,int generation,BlockPos origin,long seed,Rotation rotation){
        var header=header(resource,generation);var payload=new CompoundTag();
        // Both digests are stored so validate() can refuse the request if the catalog profile or
        // the prefab changed after queuing.
        payload.putString("resource",resource);payload.putInt("generation",generation);payload.putString("profile_sha256",header.digest());
        payload.putString("rotation",rotation.name());payload.putString("sha256",PrefabPlacement.digest(resource));
        // The queued origin always carries y=0; the real Y is chosen only in resolveAndPaste().
        origin=new BlockPos(origin.getX(),0,origin.getZ());
        var ok=QuarkPending.enqueue(level,KIND,origin,seed,payload,envelope(level,resource,generation,origin,rotation));
        count(ok?"natural_v2_enqueued":"natural_v2_enqueue_rejected");return ok;
    }

    /**
     * Counters live in PrefabPlacement.COUNTS and are created on first use.
     */
    private static void count(String key){PrefabPlacement.COUNTS.computeIfAbsent(key,k->new LongAdder()).increment();}
    /**
     * Returns 0 as the commit result, counting under a key such as
     * "natural_v2_rejected_admission".
     */
    private static int reject(String reason){count("natural_v2_rejected_"+reason);return 0;}
    public static void register(){
        QuarkPending.registerKind(KIND,new QuarkPending.Handler(){
            // An unknown resource or generation, or an empty rotation name, throws rather than
            // returning false.
            public boolean validate(ServerLevel level,QuarkPending.Request request){
                var payload=request.payload();var resource=payload.getStringOr("resource","");var generation=payload.getIntOr("generation",-1);var header=header(resource,generation);
                var rotation=Rotation.valueOf(payload.getStringOr("rotation",""));
                // The envelope is rebuilt from the stored origin and must equal the stored bounds
                // exactly.
                return header.digest().equals(payload.getStringOr("profile_sha256",""))&&PrefabPlacement.digest(resource).equals(payload.getStringOr("sha256",""))
                        &&envelope(level,resource,generation,request.origin(),rotation).equals(request.bounds());
            }
            // Non-decoration commit; seed and origin come straight from the queued request.
            public int commit(ServerLevel level,QuarkPending.Request request){
                var payload=request.payload();return resolveAndPaste(level,request,payload.getStringOr("resource",""),payload.getIntOr("generation",-1),
                        request.origin(),Rotation.valueOf(payload.getStringOr("rotation","")),request.seed(),false);
            }
        });
    }

    static int resolveAndPaste(ServerLevel level,QuarkPending.Request queued,String resource,int generation,BlockPos origin,Rotation rotation,long seed,boolean decoration){
        // Admission is checked before any profile load or terrain read.
        if(!QuarkPending.admitting(level))return reject("admission");var profile=load(resource,generation);var terrain=new ObservedTerrain(level);
        SourcePlacementMath.Result result;
        // Only ReadRejected becomes a counted rejection; other exceptions from resolving propagate
        // to the caller.
        try{result=SourcePlacementMath.resolve(profile.math(),terrain,rotation.ordinal(),origin.getX(),origin.getZ(),seed);}
        catch(ReadRejected e){return reject(e.reason);}
        if(result.selected().isEmpty())return reject("source_no_position");
        // The resolved origin keeps the request's X and Z and takes only Y from the result.
        int y=result.selected().getAsInt();var resolved=new BlockPos(origin.getX(),y,origin.getZ());
        // Because both are boxes, checking the two extreme corners is enough to show the pasted
        // bounds lie inside the retained column and the build height.
        var bounds=PrefabPlacement.bounds(level,resource,resolved,rotation);if(bounds.minY()<level.getMinY()||bounds.maxY()>level.getMaxY()||
                !queued.bounds().isInside(new BlockPos(bounds.minX(),bounds.minY(),bounds.minZ()))
                ||!queued.bounds().isInside(new BlockPos(bounds.maxX(),bounds.maxY(),bounds.maxZ())))return reject("resolved_outside_retained");
        count(decoration?"decoration_resolved":"natural_v2_resolved");
        var payload=new CompoundTag();payload.putString("resource",resource);payload.putString("sha256",PrefabPlacement.digest(resource));
        // The paste request carries the resolved origin and tighter bounds, with only resource,
        // digest and rotation in its payload.
        payload.putString("rotation",rotation.name());var request=new QuarkPending.Request(queued.kind(),resolved,seed,payload,bounds);
        // The observed snapshot is handed on together with the request.
        return decoration?PrefabPlacement.pasteDecoration(level,request,terrain.observed):PrefabPlacement.pasteResolved(level,request,terrain.observed,profile.underwater());
    }


    /**
     * Carries a short reason that reject() turns into a counter key suffix.
     */
    private static final class ReadRejected extends RuntimeException{
        final String reason;ReadRejected(String reason){this.reason=reason;}
    }

    /**
     * Records every in-height block state read during resolving, so the paste receives the states
     * the decision was based on.
     */
    private static final class ObservedTerrain implements SourcePlacementMath.Terrain{
        final ServerLevel world;final Map<Long,BlockState> observed=new HashMap<>();int evaluations;
        ObservedTerrain(ServerLevel world){this.world=world;}
        /**
         * maxY() reports one above the level's max Y, not the max Y itself.
         */
        public int minY(){return world.getMinY();}public int maxY(){return world.getMaxY()+1;}public int seaLevel(){return world.getSeaLevel();}
        public boolean matches(String expression,SourcePlacementMath.Point position){
            // Every call counts, including ones answered from the snapshot, up to 4,000,000 per
            // terrain.
            if(++evaluations>4_000_000)throw new ReadRejected("source_work_budget");
            // Positions outside build height read as air and skip both the admission check and the
            // snapshot.
            var pos=new BlockPos(position.x(),position.y(),position.z());var state=world.isOutsideBuildHeight(pos)?Blocks.AIR.defaultBlockState():null;
            if(state==null){
                if(!QuarkPending.canWrite(world,pos))throw new ReadRejected("source_read_admission");
                long key=pos.asLong();state=observed.get(key);
                // At most 1,000,000 distinct positions are snapshotted; a repeated read reuses the
                // stored state.
                if(state==null){if(observed.size()>=1_000_000)throw new ReadRejected("source_snapshot_budget");
                    // A block entity at any read position rejects the whole resolve.
                    state=world.getBlockState(pos);if(state.hasBlockEntity()||world.getBlockEntity(pos)!=null)throw new ReadRejected("source_existing_tile");
                    observed.put(key,state);}
            }
            boolean air=state.isAir(),liquid=!state.getFluidState().isEmpty();
            // "movement" means isSolid(); foliage means leaves, flowers or saplings.
            boolean foliage=state.is(BlockTags.LEAVES)||state.is(BlockTags.FLOWERS)||state.is(BlockTags.SAPLINGS),movement=state.isSolid();
            // Only these exact strings are bound, and the empty expression matches everything.
            // Anything else throws IllegalArgumentException, which escapes the ReadRejected catch
            // in resolveAndPaste().
            return switch(expression){
                case "" -> true;
                case "is:air","air" -> air;
                case "!is:liquid" -> !liquid;
                case "is:liquid" -> liquid;
                case "netherrack" -> state.is(Blocks.NETHERRACK);
                case "blocks:movement & !is:foliage" -> movement&&!foliage;
                case "(blocks:movement & !is:foliage) | is:liquid" -> (movement&&!foliage)||liquid;
                case "!(is:air | is:foliage | is:replaceable) & !is:liquid" ->
                    !air&&!foliage&&!state.canBeReplaced()&&!liquid;
                default -> throw new IllegalArgumentException("Unbound source destination predicate "+expression);
            };
        }
    }
}
