/*
 * Carries a ModelImportProblem and uses its guidance text as the exception message.
 */
package com.galnoza.premier.device

class ModelImportException(val problem: ModelImportProblem) : Exception(problem.guidance)
