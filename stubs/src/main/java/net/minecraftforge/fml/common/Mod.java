/* Part of the stand-in (stubs/) of the loader: marks a mod's main class, and classes whose static listeners it registers. */
package net.minecraftforge.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.minecraftforge.api.distmarker.Dist;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    /** The mod id. */
    String value();

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface EventBusSubscriber {
        String modid();
        /** The sides on which the listeners are registered. */
        Dist[] value() default { Dist.CLIENT, Dist.DEDICATED_SERVER };
    }
}
