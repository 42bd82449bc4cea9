/* Part of the stand-in (stubs/) of the game: a pool element that places one template. */
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public abstract class SinglePoolElement extends StructurePoolElement {
    protected final Either<Identifier, StructureTemplate> template;
    protected final Holder<StructureProcessorList> processors;
    protected final StructureTemplatePool.Projection projection;
    protected final Optional<LiquidSettings> overrideLiquidSettings;

    protected SinglePoolElement(Either<Identifier, StructureTemplate> template, Holder<StructureProcessorList> processors,
            StructureTemplatePool.Projection projection, Optional<LiquidSettings> overrideLiquidSettings) {
        this.template = template; this.processors = processors; this.projection = projection; this.overrideLiquidSettings = overrideLiquidSettings;
    }

    public int getGroundLevelDelta() { return 1; }

    /** "location": the template's id. */
    public static <E extends SinglePoolElement> RecordCodecBuilder<E, Either<Identifier, StructureTemplate>> templateCodec() {
        // Writing a template object throws here, where the game returns an error result; a
        // malformed id also throws instead of failing the decode.
        return Codec.STRING.<Either<Identifier, StructureTemplate>>xmap(id -> Either.left(Identifier.parse(id)),
                either -> either.map(Identifier::toString, template -> { throw new IllegalArgumentException("Only template ids are written"); }))
                .fieldOf("location").forGetter(element -> element.template);
    }

    /** "processors": a processor list's id, or the list inline. */
    public static <E extends SinglePoolElement> RecordCodecBuilder<E, Holder<StructureProcessorList>> processorsCodec() {
        return StructureProcessorList.CODEC.fieldOf("processors").forGetter(element -> element.processors);
    }

    /** "projection": rigid or terrain_matching. */
    public static <E extends SinglePoolElement> RecordCodecBuilder<E, StructureTemplatePool.Projection> projectionCodec() {
        // Unknown names throw from valueOf here and in the liquid settings codec, where the game's
        // codecs return a decode error.
        return Codec.STRING.xmap(name -> StructureTemplatePool.Projection.valueOf(name.toUpperCase(Locale.ROOT)), projection -> projection.name().toLowerCase(Locale.ROOT))
                .fieldOf("projection").forGetter(element -> element.projection);
    }

    /** "override_liquid_settings", optional: ignore_waterlogging or apply_waterlogging. */
    public static <E extends SinglePoolElement> RecordCodecBuilder<E, Optional<LiquidSettings>> overrideLiquidSettingsCodec() {
        return Codec.STRING.xmap(name -> LiquidSettings.valueOf(name.toUpperCase(Locale.ROOT)), settings -> settings.name().toLowerCase(Locale.ROOT))
                .optionalFieldOf("override_liquid_settings").forGetter(element -> element.overrideLiquidSettings);
    }
}
