/*
 * Marker types only: each object is a singleton tag. The tags are grouped by the side of a model
 * call they belong to, so a list of them can be checked by type.
 */
package me.quanebex.rikkahub.data.ai.transformers

/**
 * Steps the chat service runs over messages before they go to the model (input) and over the
 * model's reply (output). Nothing in this part of the app runs a step yet, so the types carry no
 * members.
 */
interface InputMessageTransformer

/**
 * Objects of this type belong to the reply side; the InputMessageTransformer objects above belong
 * to the request side.
 */
interface OutputMessageTransformer

object TimeReminderTransformer : InputMessageTransformer

object PromptInjectionTransformer : InputMessageTransformer

object PlaceholderTransformer : InputMessageTransformer

object DocumentAsPromptTransformer : InputMessageTransformer

object OcrTransformer : InputMessageTransformer

object ThinkTagTransformer : OutputMessageTransformer

object Base64ImageToLocalFileTransformer : OutputMessageTransformer

object RegexOutputTransformer : OutputMessageTransformer
