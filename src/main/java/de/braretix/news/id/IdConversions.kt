/*
 * Keeps every TypedId subclass in its typed string form in two places: in the database through
 * Spring Data JDBC converters, and in GraphQL through one scalar per subclass. Both places take
 * their set of classes from idTypes, and both go back to TypedId.parse to turn a string into an
 * id. The GraphQL coercing also rejects an id that parses but belongs to a different subclass than
 * its scalar.
 */
package de.braretix.news.id

import com.netflix.graphql.dgs.DgsComponent
import com.netflix.graphql.dgs.DgsRuntimeWiring

import graphql.GraphQLContext
import graphql.execution.CoercedVariables
import graphql.language.StringValue
import graphql.language.Value
import graphql.schema.Coercing
import graphql.schema.CoercingParseValueException
import graphql.schema.GraphQLScalarType
import graphql.schema.idl.RuntimeWiring

import java.util.Locale

import org.springframework.context.annotation.Configuration
import org.springframework.core.convert.TypeDescriptor
import org.springframework.core.convert.converter.Converter
import org.springframework.core.convert.converter.GenericConverter
import org.springframework.core.convert.converter.GenericConverter.ConvertiblePair
import org.springframework.data.convert.ReadingConverter
import org.springframework.data.convert.WritingConverter
import org.springframework.data.jdbc.repository.config.AbstractJdbcConfiguration

/**
 * The Java classes of TypedId's sealed subclasses. The reading converter pairs and the scalar
 * wiring are both built from this list, so each subclass gets both.
 */
private val idTypes = TypedId::class.sealedSubclasses.map { it.java }

/**
 * Stores every typed id as its typed string.
 */
@Configuration
class IdJdbcConfiguration : AbstractJdbcConfiguration() {
    /**
     * The writing converter handles any TypedId. The reading converter declares one target per
     * concrete subclass.
     */
    override fun userConverters(): List<*> = listOf(IdWritingConverter(), IdReadingConverter())
}

@WritingConverter
class IdWritingConverter : Converter<TypedId, String> {
    /**
     * For example, ProfileId(42) is stored as "profile:42".
     */
    override fun convert(source: TypedId) = source.toTypedString()
}

@ReadingConverter
class IdReadingConverter : GenericConverter {
    /**
     * There is one String-to-subclass pair for each subclass, because an entity property has a
     * concrete id type such as PostId, not TypedId.
     */
    override fun getConvertibleTypes() = idTypes.map { ConvertiblePair(String::class.java, it) }.toSet()

    /**
     * The subclass is chosen by the string's prefix, not by targetType. A null column stays null.
     */
    override fun convert(source: Any?, sourceType: TypeDescriptor, targetType: TypeDescriptor) =
        source?.let { TypedId.parse(it as String) }
}

/**
 * Makes each id type a GraphQL scalar of the same name, carried as its typed string.
 */
@DgsComponent
class IdScalars {
    /**
     * Each scalar is named after the class's simple name, for example PostId, so the schema can
     * declare fields of those types.
     */
    @DgsRuntimeWiring
    fun addScalars(builder: RuntimeWiring.Builder): RuntimeWiring.Builder = idTypes.fold(builder) { wiring, type ->
        wiring.scalar(GraphQLScalarType.newScalar().name(type.simpleName).coercing(IdCoercing(type)).build())
    }
}

class IdCoercing(private val type: Class<out TypedId>) : Coercing<TypedId, String> {
    /**
     * The cast fails unless the data fetcher returned a TypedId.
     */
    override fun serialize(dataFetcherResult: Any, graphQLContext: GraphQLContext, locale: Locale) =
        (dataFetcherResult as TypedId).toTypedString()

    override fun parseValue(input: Any, graphQLContext: GraphQLContext, locale: Locale) = parse(input.toString())

    /**
     * Any literal that is not a string turns into the text "null" and then fails in parse.
     */
    override fun parseLiteral(
        input: Value<*>,
        variables: CoercedVariables,
        graphQLContext: GraphQLContext,
        locale: Locale
    ) = parse((input as? StringValue)?.value.toString())

    /**
     * A string that does not parse, and an id of another subclass, end in the same error. For
     * example, "profile:42" given where a PostId is expected produces "'profile:42' is no
     * PostId.".
     */
    private fun parse(typedString: String): TypedId =
        runCatching { TypedId.parse(typedString) }.getOrNull()?.takeIf { type.isInstance(it) }
            ?: throw CoercingParseValueException("'$typedString' is no ${type.simpleName}.")
}
